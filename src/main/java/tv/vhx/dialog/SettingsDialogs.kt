package tv.vhx.dialog

import android.app.AlertDialog
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import tv.vhx.R

/** Asks before the theme changes: the screens are drawn again. Back or Cancel keeps the theme. */
fun showChangeThemeDialog(fragment: Fragment, onThemeChanged: () -> Unit, onThemeChangeCancelled: () -> Unit) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.settings_theme_dialog_title_text)
        .setMessage(R.string.settings_theme_dialog_message_text)
        .setPositiveButton(android.R.string.ok) { _, _ -> onThemeChanged() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onThemeChangeCancelled() }
        .setOnCancelListener { onThemeChangeCancelled() }
        .show()
}

/** Notifications are blocked for the app by the system; [onOpenSettings] runs when the viewer asks to change that. */
fun showNotificationDisabledMessage(fragment: Fragment, onOpenSettings: () -> Unit) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.settings_notifications_disabled_title_text)
        .setMessage(R.string.settings_notifications_disabled_message_text)
        .setPositiveButton(R.string.settings_open_system_settings_button) { _, _ -> onOpenSettings() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/** A change that takes effect only after a restart: [onConfirm] restarts, Cancel or Back runs [onCancel]. */
fun showRestartRequiredMessage(fragment: Fragment, @StringRes message: Int, onConfirm: () -> Unit, onCancel: () -> Unit) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.settings_restart_required_title_text)
        .setMessage(message)
        .setPositiveButton(R.string.settings_restart_button) { _, _ -> onConfirm() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
        .setOnCancelListener { onCancel() }
        .show()
}
