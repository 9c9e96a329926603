/*
 * Account messages shown from a fragment, each a titled message with an OK button that reports its
 * closing to the caller.
 */
package tv.vhx.dialog

import android.app.AlertDialog
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import tv.vhx.R

/** A message with an OK button; [onDismiss] runs however it is closed. */
private fun Fragment.showMessage(@StringRes title: Int, message: String, onDismiss: () -> Unit) {
    // `requireContext` throws when the fragment is not attached, so callers must show these only
    // while it is.
    AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { onDismiss() }
        .show()
}

/**
 * A null email is shown as an empty string in the message.
 */
fun Fragment.showCheckYourEmailMessage(email: String?, onDismiss: () -> Unit) =
    showMessage(R.string.dialog_check_your_email_title, getString(R.string.dialog_check_your_email_message, email.orEmpty()), onDismiss)

fun Fragment.showResetPasswordFailedError(onDismiss: () -> Unit) =
    showMessage(R.string.dialog_reset_password_failed_title, getString(R.string.dialog_reset_password_failed_message), onDismiss)
