/*
 * Shows the TV settings screen's dialogs: the sign-out question through MessageDialog, plain
 * messages through OttDialog and a picker through AlertDialog. Each dialog goes to the fragment's
 * child fragment manager or context, and answers come back only through the callbacks.
 */
package tv.vhx.dialog

import android.app.AlertDialog
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.tv.home.OttDialog
import tv.vhx.util.Preferences.SubscriptionPlatform

/** Asks before signing out; [onConfirm] signs out. */
fun showTvSignOutDialog(fragment: Fragment, onConfirm: () -> Unit) =
    MessageDialog.show(fragment.childFragmentManager, R.string.tv_settings_sign_out_message, R.string.tv_settings_sign_out, onConfirm)

/** Tells where the subscription is managed: where it was bought. */
fun showManageSubscriptionDialog(fragment: Fragment, platform: SubscriptionPlatform) = showMessage(
    fragment,
    when (platform) {
        // The when has no else branch, so a new SubscriptionPlatform value stops this compiling
        // until it gets its own message.
        SubscriptionPlatform.WEB -> R.string.tv_settings_manage_subscription_web
        SubscriptionPlatform.GOOGLE_PLAY -> R.string.tv_settings_manage_subscription_google_play
        SubscriptionPlatform.AMAZON -> R.string.tv_settings_manage_subscription_amazon
    }
)

fun showSupportDialog(fragment: Fragment) = showMessage(fragment, R.string.tv_settings_support_text)

fun showLegalDialog(fragment: Fragment) = showMessage(fragment, R.string.tv_settings_legal_text)

/** Lists [names]; the one chosen is given to [onSelected] by its index. */
fun showQaListPreferencePicker(fragment: Fragment, names: Array<String>, onSelected: (Int) -> Unit) {
    // which is the index into names of the tapped row, and the list closes on that tap.
    AlertDialog.Builder(fragment.requireContext()).setItems(names) { _, which -> onSelected(which) }.show()
}

/**
 * Shown without a tag, so callers cannot look the dialog up afterwards.
 */
private fun showMessage(fragment: Fragment, @StringRes message: Int) =
    OttDialog.newInstance(messageRes = message).show(fragment.childFragmentManager, null)
