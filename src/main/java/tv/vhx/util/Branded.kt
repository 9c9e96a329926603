/*
 * Answers the brand's settings from resources on every read, with nothing cached. Some of the
 * flags first check a QA override held in Preferences, so a change made there shows on the next
 * read without a restart.
 */
package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/** The brand's settings, read from res/values/branded.xml. */
object Branded {

    private val resources get() = VHXApplication.context.resources

    /** The QA overrides (QA settings), which win over the brand's resources where set. */
    private val forced get() = VHXApplication.preferences

    val appName: String get() = VHXApplication.getString(R.string.app_name)
    val siteId: Int get() = resources.getInteger(R.integer.branded_site_id)
    /**
     * Read as an Int resource and widened to Long, so the id has to fit in Int range.
     */
    val productId: Long get() = resources.getInteger(R.integer.branded_product_id).toLong()
    val freeTierProductId: Long get() = resources.getInteger(R.integer.branded_free_tier_product_id).toLong()
    val isFree: Boolean get() = resources.getBoolean(R.bool.branded_is_free)
    /**
     * forced returns null when no override is stored, so the resource decides. For example, an
     * override of true shows the welcome gate as disabled even if the resource says false.
     */
    val disableWelcomeGate: Boolean get() = forced.forcedDisableWelcomeGate ?: resources.getBoolean(R.bool.branded_disable_welcome_gate)
    val disablePassword: Boolean get() = forced.forcedDisablePassword ?: resources.getBoolean(R.bool.branded_disable_password)
    val zendeskOptOut: Boolean get() = forced.forcedZendeskOptOut ?: resources.getBoolean(R.bool.branded_zendesk_opt_out)
    val enableThemeSwitch: Boolean get() = resources.getBoolean(R.bool.branded_enable_theme_switch)
    val isLightThemeDefault: Boolean get() = resources.getBoolean(R.bool.branded_light_theme_default)
    val enableLoopPlaybackUi: Boolean get() = resources.getBoolean(R.bool.branded_enable_loop_playback_ui)
    val platformId: Int get() = resources.getInteger(R.integer.branded_platform_id)
    val isTestSite: Boolean get() = resources.getBoolean(R.bool.branded_is_test_site)
    val ottVersion: String get() = VHXApplication.versionName

    /** The brand's analytics switch: off, the integrations track nothing and nobody is identified. */
    val enableAnalyticsTools: Boolean get() = resources.getBoolean(R.bool.branded_enable_analytics_tools)
    val facebookAppId: String? get() = optionalString(R.string.branded_facebook_app_id)
    val branchKey: String? get() = optionalString(R.string.branded_branch_key)
    val segmentWriteKey: String? get() = optionalString(R.string.branded_segment_write_key)
    val segmentHeartbeatFrequency: Int get() = resources.getInteger(R.integer.branded_segment_heartbeat_frequency)
    val segmentSendUserId: Boolean get() = resources.getBoolean(R.bool.branded_segment_send_user_id)
    /**
     * Same override rule as above: a stored false wins over a resource of true.
     */
    val disableSignUp: Boolean get() = forced.forcedDisableSignUp ?: resources.getBoolean(R.bool.branded_disable_sign_up)
    val hasRestoreButton: Boolean get() = resources.getBoolean(R.bool.branded_has_restore_button)
    val freeTrial: Boolean get() = resources.getBoolean(R.bool.branded_free_trial)
    val oauthClientId: String? get() = optionalString(R.string.branded_oauth_client_id)

    /**
     * This is the running package name, read at runtime and not taken from a brand resource.
     */
    fun getAppId(): String = VHXApplication.context.packageName

    /** An empty brand value means the brand has none. */
    private fun optionalString(res: Int): String? = VHXApplication.getString(res).ifEmpty { null }
}
