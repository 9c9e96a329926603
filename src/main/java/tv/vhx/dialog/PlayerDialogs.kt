package tv.vhx.dialog

import android.media.MediaCodec
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.tv.home.OttDialog

/**
 * Tells the viewer that the account already plays [limit] streams. The button pressed is answered
 * as the result "concurrent_view" with "concurrent_action_key": "action_try_again",
 * "action_manage_devices" or "action_cancel" (also for Back). Returned, to be shown again.
 */
fun FragmentManager.showTvConcurrentViewingDialog(limit: Int): OttDialog =
    OttDialog.newInstance(R.string.video_player_concurrent_viewing_text, limit)
        .setActions(
            "concurrent_view", "concurrent_action_key",
            R.string.video_player_concurrent_viewing_try_again_button to "action_try_again",
            R.string.video_player_concurrent_viewing_manage_devices_button to "action_manage_devices",
            android.R.string.cancel to "action_cancel",
        )
        .setOnCancelListener { setFragmentResult("concurrent_view", bundleOf("concurrent_action_key" to "action_cancel")) }
        .also { it.show(this, "ConcurrentViewingDialog") }

/** Tells that the video cannot be decrypted on this device, with the DRM error code; [onDismiss] when it goes. */
fun Fragment.showCryptoError(e: MediaCodec.CryptoException, onDismiss: () -> Unit) =
    OttDialog.newInstance(R.string.video_player_drm_error_description_text, e.errorCode)
        .setOnDismissListener(onDismiss)
        .show(childFragmentManager, "CryptoErrorDialog")

/** Tells the signed-in viewer that the subscription has ended; [onDismiss] when it goes. */
fun FragmentManager.showSubscriptionExpiredMessage(onDismiss: () -> Unit) =
    OttDialog.newInstance(R.string.video_player_subscription_expired_text).setOnDismissListener(onDismiss).show(this, "SubscriptionExpiredDialog")
