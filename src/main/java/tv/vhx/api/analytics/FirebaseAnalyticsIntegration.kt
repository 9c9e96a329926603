/*
 * Sends platform events and typed playback events to Firebase Analytics under their type, with
 * their fields as a Bundle, and follows the customer id through sign-in and sign-out.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/** Firebase Analytics; without the site's Firebase project it collects nothing. */
class FirebaseAnalyticsIntegration(context: Context) : AnalyticsIntegration<Pair<String, Bundle>>() {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Collection is switched on or off by the base class's isTrackingEnabled when the libraries
     * start.
     */
    override fun initLibraries() = firebaseAnalytics.setAnalyticsCollectionEnabled(isTrackingEnabled)

    override fun identify(userId: String, ssoId: String?, email: String, name: String) = firebaseAnalytics.setUserId(userId)

    /**
     * Passing null clears the user id set by identify.
     */
    override fun reset() = firebaseAnalytics.setUserId(null)

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) = listOf(platformEvent.type to parseToBundle(platformEvent))

    /**
     * A playback event without a type is dropped.
     */
    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent) = listOfNotNull(videoEvent.type?.let { it to parseToBundle(videoEvent) })

    override fun track(parsedEvents: List<Pair<String, Bundle>>) = parsedEvents.forEach { (name, bundle) -> firebaseAnalytics.logEvent(name, bundle) }
}
