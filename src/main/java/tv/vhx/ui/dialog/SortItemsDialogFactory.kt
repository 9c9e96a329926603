package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

/** The dialog that picks the order of a list of items. */
object SortItemsDialogFactory {

    /** [sort] is the API's name of the order; the default order is the collection's own. */
    enum class Ordering(@StringRes val title: Int, val sort: String?) {
        Default(R.string.sort_default, null),
        ReleaseDate(R.string.sort_release_date, "release_date"),
        Alphabetical(R.string.sort_alphabetical, "alphabetical"),
    }

    class State(val current: Ordering, val options: List<Ordering>, val onSelected: (Ordering) -> Unit)

    fun show(context: Context, state: State) {
        AlertDialog.Builder(context).setTitle(R.string.sort_title)
            .setSingleChoiceItems(state.options.map { context.getString(it.title) }.toTypedArray(), state.options.indexOf(state.current)) { dialog, which ->
                state.onSelected(state.options[which])
                dialog.dismiss()
            }.show()
    }
}
