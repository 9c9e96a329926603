package tv.vhx.dialog
import android.media.MediaCodec
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.tv.home.OttDialog
fun FragmentManager.showTvManageDevicesDialog() = Unit
fun FragmentManager.showTvConcurrentViewingDialog(limit: Int): OttDialog = OttDialog().also { it.show(this, "concurrent") }
fun Fragment.showCryptoError(e: MediaCodec.CryptoException, onDismiss: () -> Unit) = onDismiss()
fun FragmentManager.showSubscriptionExpiredMessage(onDismiss: () -> Unit) = onDismiss()
