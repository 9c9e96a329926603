/*
 * Base for analytics backends that turn app events into a backend-specific event type T and send
 * them. trackEvent is the entry point: it returns early while isTrackingEnabled is false, parses
 * video or platform events with the subclass parser, then passes the resulting list to track.
 * parseToMap and parseToBundle serialize an event through Gson, skipping fieldsToExclude, for
 * subclasses that need flat key-value data. The purchase fields and the tracking flag are mutable
 * state that the setter objects in this package write.
 */
package tv.vhx.api.analytics

import android.os.Bundle
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import tv.vhx.api.analytics.bigpicture.BigPictureIntegration
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.util.SiteConfiguration

abstract class AnalyticsIntegration<T> {
    companion object {
        const val SAFETY_NET_MESSAGE =
            "Personal info should not be sent to 3rd party libraries." +
            "User email was removed before sending, but that should be done through fieldsToExclude."
    }

    enum class InAppType {
        SUBSCRIPTION, PURCHASE, RENTAL
    }

    open fun initLibraries() {}
    open fun registerPushToken(token: String) {}
    open fun identify(userId: String, ssoId: String?, email: String, name: String) {}
    open fun updateSettings(siteConfiguration: SiteConfiguration) {}
    open fun reset() {}

    /**
     * Matched against the Java field names of the event classes, so renaming a field there lets it
     * through.
     */
    open val fieldsToExclude = listOf("id", "userEmail", "collectionTitle", "videoTitle", "searchQuery")

    open var lastTappedInApp: BillingProduct? = null
    open var inAppType: InAppType? = null
    open var isPreOrder = false
    open var isTrackingEnabled = true

    abstract fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<T>
    abstract fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<T>
    abstract fun track(parsedEvents: List<T>)

    /**
     * Events that are neither video nor platform events are dropped without tracking.
     */
    fun trackEvent(event: AnalyticsEvent) {
        if (!isTrackingEnabled) return
        if (event is AnalyticsVideoEvent) {
            track(parseVideoEvent(event))
        } else if (event is AnalyticsPlatformEvent) {
            // Screen events with a screenVx but no screen name reach only BigPicture; other
            // integrations track everything else.
            if (this is BigPictureIntegration || event.type != PlatformEventType.SCREEN.value || event.screen != null || event.screenVx == null) {
                // Screen events that carry only a screenVx and no screen name are tracked by BigPicture alone
                track(parsePlatformEvent(event))
            }
        }
    }

    /**
     * A new Gson is built on each call, so an overridden fieldsToExclude is honored; Gson omits
     * null fields by default, so absent values produce no key.
     */
    fun parseToMap(analyticsEvent: AnalyticsEvent) : Map<String, Any?> {
        val gson = GsonBuilder()
            // Exclude fields
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes?): Boolean {
                    return fieldsToExclude.contains(f?.name)
                }

                override fun shouldSkipClass(clazz: Class<*>?): Boolean = false
            })
            // Whole numbers come back as Long, so numeric fields keep their type
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create()
        val json = gson.toJson(analyticsEvent)
        // Whole numbers come back as Long and fractions as Double, e.g. 3 becomes 3L and 2.5 stays
        // 2.5.
        return gson.fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type)
    }

    fun parseToBundle(analyticsEvent: AnalyticsEvent): Bundle {
        val bundle = Bundle()
        // Doubles, booleans and nested objects are stored as their toString text, e.g. 2.5 becomes
        // "2.5".
        parseToMap(analyticsEvent).forEach { (key, value) ->
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        // Both spellings are checked because subclasses can override fieldsToExclude; a leaked
        // email is logged and stripped rather than sent.
        if (bundle.get("user_email") != null || bundle.get("userEmail") != null) {
            AnalyticsClient.logException(IllegalArgumentException(SAFETY_NET_MESSAGE))
            bundle.remove("user_email")
            bundle.remove("userEmail")
        }
        return bundle
    }
}
