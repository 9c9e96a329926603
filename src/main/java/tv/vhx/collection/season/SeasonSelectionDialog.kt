/*
 * Loads the child collections of the collection given by the parent id after the dialog is built,
 * shows their titles as a single-choice list, checks the row whose id equals the given season id,
 * and sends the picked row's id as the fragment result "SeasonSelectionDialog.Result". The adapter
 * rows and the `seasons` list are filled together in one callback, so a row's position is also its
 * index in `seasons`.
 */
package tv.vhx.collection.season

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor

/** Lists the seasons of a series, the shown one checked; the one picked is the result. */
class SeasonSelectionDialog : DialogFragment() {

    companion object {
        private const val PARENT_ID = "SeasonSelectionDialog.Parent.Id"
        private const val SEASON_ID = "SeasonSelectionDialog.Season.Id"

        /**
         * Both ids travel in the arguments bundle, so they are still there when the fragment is
         * recreated.
         */
        fun from(parentId: Long, seasonId: Long) = SeasonSelectionDialog().apply {
            arguments = bundleOf(PARENT_ID to parentId, SEASON_ID to seasonId)
        }
    }

    /**
     * Holds the loading subscription so that onDestroy can cancel it.
     */
    private var disposable: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Empty until the page arrives; the list has no rows before then, so no click can index
        // into it.
        var seasons = emptyList<Collection>()
        val titles = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_single_choice)
        // The -1 passed as the checked item leaves every row unchecked until the load checks one.
        val dialog = AlertDialog.Builder(requireContext()).setTitle(R.string.season_selection_title)
            .setSingleChoiceItems(titles, -1) { dialog, which ->
                setFragmentResult("SeasonSelectionDialog.Result", bundleOf("SeasonSelectionDialog.SeasonSelected.Id" to seasons[which].id))
                dialog.dismiss()
            }.create()
        // Only the first page of 50 items is asked for, so any season beyond those is not listed;
        // a failure is only logged and the list stays empty.
        disposable = Single.fromPublisher(BrandInteractor.siteApiClient.collection(args.getLong(PARENT_ID)).items(1, 50, true))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                seasons = page.items.filterIsInstance<Collection>()
                titles.addAll(seasons.map { it.title.orEmpty() })
                // Example: for seasons with ids 7, 9 and 12 and a season id of 9, row 1 is
                // checked.
                dialog.listView.setItemChecked(seasons.indexOfFirst { it.id == args.getLong(SEASON_ID) }, true)
            }, AnalyticsClient::logException)
        return dialog
    }

    override fun onDestroy() {
        // Cancels the load so its callback never touches the adapter or the list of a destroyed
        // dialog.
        disposable?.dispose()
        super.onDestroy()
    }
}
