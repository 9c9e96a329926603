/*
 * Base for a single-choice guided step: subclasses give the title, the choice labels, the checked
 * index and what a pick does. Each choice becomes a checkable action whose id is its index. The
 * dismiss callback runs when the fragment is destroyed, whether by a pick or by going back.
 */
package tv.vhx.tv.player

import android.os.Bundle
import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

/** A guided step offering [choices] with one checked; picking one, or going back, closes it. */
abstract class TvPickerFragment : GuidedStepSupportFragment() {

    /**
     * Not saved with state, so a recreated picker reports nothing until a listener is set again.
     */
    private var onDismiss: () -> Unit = {}

    protected abstract val titleRes: Int
    protected abstract val choices: List<String>
    protected abstract val checkedIndex: Int

    protected abstract fun onPicked(index: Int)

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?) = GuidanceStylist.Guidance(getString(titleRes), null, null, null)

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        choices.forEachIndexed { index, choice ->
            actions += GuidedAction.Builder(requireContext()).id(index.toLong()).title(choice)
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).checked(index == checkedIndex).build()
        }
    }

    /** The checked choice takes the focus. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedActionPosition = checkedIndex
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // The action id is the choice's index, as set in onCreateActions.
        onPicked(action.id.toInt())
        finishGuidedStepSupportFragments()
    }

    override fun onDestroy() {
        super.onDestroy()
        onDismiss()
    }
}
