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

    fun showProgress() = apply { requireArguments().putBoolean(PROGRESS, true) }

    /** Runs when the viewer cancels the dialog (Back), and not when it is dismissed. */
    fun setOnCancelListener(onCancel: () -> Unit) = apply { this.onCancel = onCancel }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val messageRes = requireArguments().getInt(MESSAGE)
        if (messageRes != 0) builder.setMessage(messageRes).setPositiveButton(android.R.string.ok, null)
        if (requireArguments().getBoolean(PROGRESS)) builder.setView(ProgressBar(requireContext()))
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel?.invoke()
    }

    /** Shows it even after the activity saved its state (the dialog is then lost on recreation). */
    fun showAllowingStateLoss(fragmentManager: FragmentManager, tag: String?) {
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    companion object {
        private const val MESSAGE = "message"
        private const val PROGRESS = "progress"

        fun newInstance(@StringRes messageRes: Int = 0) = OttDialog().apply { arguments = bundleOf(MESSAGE to messageRes) }
    }
}
