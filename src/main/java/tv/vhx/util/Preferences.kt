package tv.vhx.util

import android.content.Context
import android.view.accessibility.CaptioningManager
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.vimeo.player.core.TextTrack
import java.util.UUID
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.video.DownloadQuality
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.tv.player.PlaybackSpeed
import tv.vhx.billing.ReceiptData

/** The app's stored settings and the signed-in customer, over SharedPreferences. */
class Preferences(context: Context) {

    /** The store the settings screens' switches persist to, under the keys of the settings below. */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /** The API server; the QA switch points it elsewhere. */
    var baseUrl: String
        get() = prefs.getString(BASE_URL, null) ?: VHXApplication.PRODUCTION_API_URL
        set(value) = prefs.edit { putString(BASE_URL, value) }

    var isBrowsingEnabled: Boolean
        get() = prefs.getBoolean(BROWSING_ENABLED, false)
        set(value) = prefs.edit { putBoolean(BROWSING_ENABLED, value) }

    /** The signed-in customer's token; null when nobody is signed in. */
    var privateOAuthToken: OAuthToken?
        get() = prefs.getString(ACCESS_TOKEN, null)?.let { OAuthToken(it, prefs.getString(REFRESH_TOKEN, null)) }
        set(value) {
            prefs.edit { putString(ACCESS_TOKEN, value?.accessToken).putString(REFRESH_TOKEN, value?.refreshToken) }
            AccessApiClient.authenticatedLiveData.postValue(isLoggedIn)
        }

    val isLoggedIn: Boolean get() = privateOAuthToken != null

    /** The signed-in customer. */
    var customer: Customer?
        get() = prefs.getString(CUSTOMER, null)?.let { RestClient.gson.fromJson(it, Customer::class.java) }
        set(value) = prefs.edit { putString(CUSTOMER, value?.let(RestClient.gson::toJson)) }

    val userId: String? get() = customer?.id

    /** The e-mail address the viewer signed in or up with; empty when none. */
    var userEmail: String
        get() = prefs.getString(USER_EMAIL, null).orEmpty()
        set(value) = prefs.edit { putString(USER_EMAIL, value) }

    /** Whether the customer signed in through the site's single sign-on. */
    var ssoEnabled: Boolean
        get() = prefs.getBoolean(SSO_ENABLED, false)
        set(value) = prefs.edit { putBoolean(SSO_ENABLED, value) }

    /** This installation's id, made once, for when the device has no other id to offer. */
    val randomDeviceId: String
        get() = prefs.getString(RANDOM_DEVICE_ID, null) ?: UUID.randomUUID().toString().also { prefs.edit { putString(RANDOM_DEVICE_ID, it) } }

    /** The language code of the subtitles the viewer chose last; null for none. */
    var textTrackId: String?
        get() = prefs.getString(TEXT_TRACK_ID, null)
        set(value) = prefs.edit { putString(TEXT_TRACK_ID, value) }

    /** The id of the track in the chosen subtitles' language; with none chosen, the closed captions' when the device asks for captions. */
    fun getTextTrackId(textTracks: List<TextTrack>, closedCaptionTrack: TextTrack?): String? =
        textTrackId?.let { code -> textTracks.firstOrNull { it.languageCode == code }?.id }
            ?: closedCaptionTrack?.id?.takeIf { VHXApplication.context.getSystemService(CaptioningManager::class.java)?.isEnabled == true }

    var playbackSpeed: PlaybackSpeed
        get() = PlaybackSpeed.valueOf(prefs.getString(PLAYBACK_SPEED, null) ?: PlaybackSpeed.NORMAL.name)
        set(value) = prefs.edit { putString(PLAYBACK_SPEED, value.name) }

    /** Whether the player goes on to the next video when one ends. */
    var continuousPlayback: Boolean
        get() = prefs.getBoolean("continuous_playback", true)
        set(value) = prefs.edit { putBoolean("continuous_playback", value) }

    var loopVideos: Boolean
        get() = prefs.getBoolean("loop_videos", false)
        set(value) = prefs.edit { putBoolean("loop_videos", value) }

    /** QA: the call-to-action buttons drawn on white. */
    var forceCTAsWhiteBackground: Boolean
        get() = prefs.getBoolean("force_ctas_white_background", false)
        set(value) = prefs.edit { putBoolean("force_ctas_white_background", value) }

    /** Where the customer's subscription was bought, which is where it is managed; the site unless known. */
    var subscriptionPlatform: SubscriptionPlatform
        get() = SubscriptionPlatform.valueOf(prefs.getString("subscription_platform", null) ?: SubscriptionPlatform.WEB.name)
        set(value) = prefs.edit { putString("subscription_platform", value.name) }

    /** Downloads wait for Wi-Fi when on. */
    var syncOverWifiOnly: Boolean
        get() = prefs.getBoolean(SYNC_OVER_WIFI_ONLY, false)
        set(value) = prefs.edit { putBoolean(SYNC_OVER_WIFI_ONLY, value) }

    val userName: String? get() = customer?.userName

    /** The name to show: the customer's, else the e-mail address's local part. */
    val validUserName: String get() = userName?.takeIf { it.isNotBlank() } ?: userEmail.substringBefore('@')

    val userAvatar: Customer.Avatar get() = customer?.avatar ?: Customer.Avatar()

    fun clearUser() {
        prefs.edit { USER_KEYS.forEach { remove(it) } }
        AccessApiClient.authenticatedLiveData.postValue(false)
    }

    /** The e-mail last typed into the gate's sign-in, sign-up or reset steps. */
    var subscriptionEmail: String?
        get() = prefs.getString(SUBSCRIPTION_EMAIL, null)
        set(value) = prefs.edit { putString(SUBSCRIPTION_EMAIL, value) }

    /** Where the magic link last asked for is polled. */
    var statusUrl: String?
        get() = prefs.getString(STATUS_URL, null)
        set(value) = prefs.edit { putString(STATUS_URL, value) }

    /** The receipt of a store purchase not yet sent with a sign-up. */
    var unsentReceiptData: ReceiptData?
        get() = prefs.getString(UNSENT_RECEIPT, null)?.let { RestClient.gson.fromJson(it, ReceiptData::class.java) }
        set(value) = prefs.edit { putString(UNSENT_RECEIPT, value?.let(RestClient.gson::toJson)) }

    enum class SubscriptionPlatform { WEB, GOOGLE_PLAY, AMAZON }

    // The app settings (AppSettingsFragment); the players and the downloads read them.
    var receiveNotifications by flag("enable_notifications", true)
    var useLightTheme by flag("use_light_theme", Branded.isLightThemeDefault)
    var hideContinueWatching by flag("hide_continue_watching", false)
    var autoplay by flag("autoplay", true)
    var backgroundAudio by flag("background_audio", false)
    var isPipModeAllowed by flag("pip_mode", true)

    /** Set once picture-in-picture failed on this device; the setting is hidden from then on. */
    var detectedPipError by flag("detected_pip_error", false)

    var streamQuality: StreamQuality
        get() = StreamQuality.valueOf(prefs.getString(STREAM_QUALITY, null) ?: StreamQuality.AUTO.name)
        set(value) = prefs.edit { putString(STREAM_QUALITY, value.name) }

    var downloadQuality: DownloadQuality
        get() = DownloadQuality.valueOf(prefs.getString(DOWNLOAD_QUALITY, null) ?: DownloadQuality.HIGH.name)
        set(value) = prefs.edit { putString(DOWNLOAD_QUALITY, value.name) }

    /** The device's push token, as Firebase last gave it. */
    var pushToken: String?
        get() = prefs.getString(PUSH_TOKEN, null)
        set(value) = prefs.edit { putString(PUSH_TOKEN, value) }

    // QA overrides of brand settings (QaSettingsFragment); Branded answers with them where set.
    fun forceDisablePassword(value: Boolean) = prefs.edit { putBoolean(FORCE_DISABLE_PASSWORD, value) }
    fun forceDisableSignUp(value: Boolean) = prefs.edit { putBoolean(FORCE_DISABLE_SIGN_UP, value) }
    fun forceZendeskOptOut(value: Boolean) = prefs.edit { putBoolean(FORCE_ZENDESK_OPT_OUT, value) }
    fun forceDisableWelcomeGate(value: Boolean) = prefs.edit { putBoolean(FORCE_DISABLE_WELCOME_GATE, value) }
    val forcedDisablePassword by forced(FORCE_DISABLE_PASSWORD)
    val forcedDisableSignUp by forced(FORCE_DISABLE_SIGN_UP)
    val forcedZendeskOptOut by forced(FORCE_ZENDESK_OPT_OUT)
    val forcedDisableWelcomeGate by forced(FORCE_DISABLE_WELCOME_GATE)

    private fun flag(key: String, default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getBoolean(key, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) = prefs.edit { putBoolean(key, value) }
    }

    /** The value forced under [key], or null when none was. */
    private fun forced(key: String) = ReadOnlyProperty<Any?, Boolean?> { _, _ -> if (prefs.contains(key)) prefs.getBoolean(key, false) else null }

    class Customer(val id: String?, val email: String?, val userName: String, val ssoId: String?, val avatar: Avatar? = null) {
        class Avatar(val medium: String? = null)
    }

    private companion object {
        const val BASE_URL = "base_url"
        const val BROWSING_ENABLED = "browsing_enabled"
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val CUSTOMER = "customer"
        const val USER_EMAIL = "user_email"
        const val SSO_ENABLED = "sso_enabled"
        const val RANDOM_DEVICE_ID = "random_device_id"
        const val STREAM_QUALITY = "player_stream_quality"
        const val DOWNLOAD_QUALITY = "downloads_quality"
        const val PUSH_TOKEN = "push_token"
        const val FORCE_DISABLE_PASSWORD = "force_disable_password"
        const val FORCE_DISABLE_SIGN_UP = "force_disable_sign_up"
        const val FORCE_ZENDESK_OPT_OUT = "force_zendesk_opt_out"
        const val FORCE_DISABLE_WELCOME_GATE = "force_disable_welcome_gate"
        const val TEXT_TRACK_ID = "text_track_id"
        const val PLAYBACK_SPEED = "playback_speed"
        const val SYNC_OVER_WIFI_ONLY = "sync_over_wifi_only"
        const val SUBSCRIPTION_EMAIL = "subscription_email"
        const val STATUS_URL = "status_url"
        const val UNSENT_RECEIPT = "unsent_receipt"
        val USER_KEYS = listOf(BROWSING_ENABLED, ACCESS_TOKEN, REFRESH_TOKEN, CUSTOMER, USER_EMAIL, SSO_ENABLED)
    }
}
