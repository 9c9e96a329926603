package tv.vhx.firebase

import android.content.ClipData
import android.content.ClipboardManager
import com.google.firebase.messaging.FirebaseMessagingService
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/** Receives the device's push token: it is kept, and handed to the analytics integrations. */
class VHXFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        VHXApplication.preferences.pushToken = token
        AnalyticsClient.registerPushToken(token)
    }

    companion object {
        /** QA: puts the stored push token on the clipboard, to send test pushes to this device. */
        fun copyTokenToClipboard() {
            val token = VHXApplication.preferences.pushToken
            if (token != null) {
                val clipboard = VHXApplication.context.getSystemService(ClipboardManager::class.java)!!
                clipboard.setPrimaryClip(ClipData.newPlainText("push token", token))
            }
            VHXApplication.showToast(if (token != null) R.string.qa_settings_push_token_copied_text else R.string.qa_settings_no_push_token_text)
        }
    }
}
