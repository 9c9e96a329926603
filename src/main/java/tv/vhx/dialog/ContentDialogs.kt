package tv.vhx.dialog

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

fun Fragment.showCouldNotLoadContentError(onDismiss: () -> Unit) = showError(R.string.general_content_load_title_error, onDismiss)

fun Fragment.showGeoBlockedError(onDismiss: () -> Unit) = showError(R.string.geo_blocked_error, onDismiss)

private fun Fragment.showError(@StringRes message: Int, onDismiss: () -> Unit) {
    context?.let { AlertDialog.Builder(it).setMessage(message).setPositiveButton(android.R.string.ok, null).setOnDismissListener { onDismiss() }.show() }
}
