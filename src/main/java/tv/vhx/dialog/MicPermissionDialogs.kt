package tv.vhx.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/** Explains why the microphone is needed and offers to ask again. */
fun requestMicPermissionRetry(fragmentManager: FragmentManager, onRetry: () -> Unit) =
    MessageDialog.show(fragmentManager, R.string.mic_permission_retry_message, R.string.mic_permission_retry_button, onRetry)

/** Says the microphone was refused for good, and offers the app's settings. */
fun showMicPermissionDeniedMessage(fragmentManager: FragmentManager, onOpenSettings: () -> Unit) =
    MessageDialog.show(fragmentManager, R.string.mic_permission_denied_message, R.string.mic_permission_settings_button, onOpenSettings)

/** A message with a button that runs an action (lost when the dialog is recreated), and Cancel. */
class MessageDialog : DialogFragment() {

    private var onConfirm: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setMessage(arguments.getInt(MESSAGE))
            .setPositiveButton(arguments.getInt(BUTTON)) { _, _ -> onConfirm?.invoke() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val MESSAGE = "message"
        private const val BUTTON = "button"

        fun show(fragmentManager: FragmentManager, @StringRes message: Int, @StringRes button: Int, onConfirm: () -> Unit) =
            MessageDialog().apply {
                arguments = Bundle().apply {
                    putInt(MESSAGE, message)
                    putInt(BUTTON, button)
                }
                this.onConfirm = onConfirm
            }.show(fragmentManager, null)
    }
}
