/*
 * Turns platform events, video events and BigPictureEvent objects into maps and posts them in
 * batches to the API's bigPictureEvents call. Each map gets the device, session and site ids of
 * this instance. updateConfig switches sending on or off. A failed call only goes to
 * AnalyticsClient.logException.
 */
package tv.vhx.api.analytics.bigpicture

import android.content.Context
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsIntegration
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.SiteConfiguration

/** The platform's own view and error analytics, sent to the API; each event carries the device, session and site. */
class BigPictureIntegration(
    context: Context,
    private val randomDeviceId: String,
    private val sessionId: String,
    private val siteId: String,
) : AnalyticsIntegration<Map<String, Any?>>() {

    /**
     * Starts as true, so events are sent before updateConfig is first called.
     */
    private var enabled = true

    fun updateConfig(analytics: SiteConfiguration.Analytics) {
        enabled = analytics.bigPictureEnabled
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) = listOf(parseToMap(platformEvent))

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent) = listOf(parseToMap(videoEvent))

    fun track(event: BigPictureEvent) {
        // A BigPictureEvent is sent only when isTrackingEnabled and enabled are both true.
        if (!isTrackingEnabled) return
        val fields = RestClient.gson.toJsonTree(event).asJsonObject.apply { addProperty("event", event.javaClass.simpleName) }
        track(listOf(RestClient.gson.fromJson<Map<String, Any?>>(fields, Map::class.java)))
    }

    override fun track(parsedEvents: List<Map<String, Any?>>) {
        if (!enabled) return
        // The right-hand map wins on equal keys, so an event's own "siteId" is replaced by this
        // instance's siteId.
        val events = parsedEvents.map { it + mapOf("deviceId" to randomDeviceId, "sessionId" to sessionId, "siteId" to siteId) }
        RestClient.apiServices.bigPictureEvents(events).subscribe({}, AnalyticsClient::logException)
    }
}
