package tv.vhx.tv.home

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** The TV's small dialog: a message with OK, or a spinner while something runs ([showProgress]). */
class OttDialog : DialogFragment() {

    private var onCancel: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    fun showProgress() = apply { requireArguments().putBoolean(PROGRESS, true) }

    /** Runs when the viewer cancels the dialog (Back), and not when it is dismissed. */
    fun setOnCancelListener(onCancel: () -> Unit) = apply { this.onCancel = onCancel }

    /** Runs whenever the dialog goes away. */
    fun setOnDismissListener(onDismiss: () -> Unit) = apply { this.onDismiss = onDismiss }

    /**
     * Buttons instead of OK, at most three (label to action): the one pressed is answered to the
     * fragment manager the dialog is shown in, as the result [requestKey] with the action under [resultKey].
     */
    fun setActions(requestKey: String, resultKey: String, vararg actions: Pair<Int, String>) = apply {
        requireArguments().putAll(bundleOf(REQUEST to requestKey, RESULT to resultKey, LABELS to actions.map { it.first }.toIntArray(), ACTIONS to actions.map { it.second }.toTypedArray()))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val messageRes = requireArguments().getInt(MESSAGE)
        if (messageRes != 0) builder.setMessage(getString(messageRes, *requireArguments().getIntArray(FORMAT_ARGS)!!.toTypedArray())).setPositiveButton(android.R.string.ok, null)
        val labels = requireArguments().getIntArray(LABELS) ?: IntArray(0)
        val actions = requireArguments().getStringArray(ACTIONS)
        labels.forEachIndexed { i, label ->
            val answer = { _: DialogInterface, _: Int -> parentFragmentManager.setFragmentResult(requireArguments().getString(REQUEST)!!, bundleOf(requireArguments().getString(RESULT)!! to actions!![i])) }
            when (i) {
                0 -> builder.setPositiveButton(label, answer)
                1 -> builder.setNeutralButton(label, answer)
                else -> builder.setNegativeButton(label, answer)
            }
        }
        if (requireArguments().getBoolean(PROGRESS)) builder.setView(ProgressBar(requireContext()))
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    /** Shows it even after the activity saved its state (the dialog is then lost on recreation). */
    fun showAllowingStateLoss(fragmentManager: FragmentManager, tag: String?) {
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    companion object {
        private const val MESSAGE = "message"
        private const val PROGRESS = "progress"
        private const val FORMAT_ARGS = "format_args"
        private const val REQUEST = "request"
        private const val RESULT = "result"
        private const val LABELS = "labels"
        private const val ACTIONS = "actions"

        /** A dialog telling [messageRes], formatted with [formatArgs]. */
        fun newInstance(@StringRes messageRes: Int = 0, vararg formatArgs: Int) =
            OttDialog().apply { arguments = bundleOf(MESSAGE to messageRes, FORMAT_ARGS to formatArgs) }
    }
}
