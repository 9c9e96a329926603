/*
 * Logs each platform event under its type with a Bundle of its fields through an AppEventsLogger,
 * and sets or clears the user id on sign-in and sign-out.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.Branded

/** Facebook app events, for the brand's Facebook app; playback is not reported. */
class FacebookAnalyticsIntegration(context: Context) : AnalyticsIntegration<Pair<String, Bundle>>() {

    /**
     * The application id is set before sdkInitialize, and the logger is created only after both; a
     * null Branded.facebookAppId throws here.
     */
    private val logger = FacebookSdk.run {
        setApplicationId(Branded.facebookAppId!!)
        sdkInitialize(context)
        AppEventsLogger.newLogger(context)
    }

    /** The SDK's own automatic events follow the site's Facebook setting. */
    fun enableTracking() = FacebookSdk.setAutoLogAppEventsEnabled(true)

    /**
     * The companion's disableTracking does the same without needing an instance.
     */
    fun disableTracking() = FacebookSdk.setAutoLogAppEventsEnabled(false)

    /**
     * Only the user id reaches Facebook; ssoId, email and name are ignored.
     */
    override fun identify(userId: String, ssoId: String?, email: String, name: String) = AppEventsLogger.setUserID(userId)

    override fun reset() = AppEventsLogger.clearUserID()

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) = listOf(platformEvent.type to parseToBundle(platformEvent))

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent) = emptyList<Pair<String, Bundle>>()

    override fun track(parsedEvents: List<Pair<String, Bundle>>) = parsedEvents.forEach { (name, bundle) -> logger.logEvent(name, bundle) }

    companion object {
        fun disableTracking() = FacebookSdk.setAutoLogAppEventsEnabled(false)
    }
}
