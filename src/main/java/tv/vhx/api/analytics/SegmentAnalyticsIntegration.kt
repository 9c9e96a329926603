/*
 * Turns platform and playback events into Segment track calls named by their type, with their
 * fields as Properties.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * Segment. Playback heartbeats are passed on at most once every `heartbeatFrequency` seconds; the
 * customer's id is sent only when `sendUserId` is set.
 */
class SegmentAnalyticsIntegration(
    context: Context,
    writeKey: String,
    private val heartbeatFrequency: Int,
    private val sendUserId: Boolean,
) : AnalyticsIntegration<Pair<String, Properties>>() {

    private val analytics = Analytics.Builder(context, writeKey).build()
    /**
     * Starts at zero, so the first heartbeat always passes.
     */
    private var lastHeartbeat = 0L

    /**
     * Segment's anonymous id, read from the traits Segment keeps for this install.
     */
    val anonymousId: String? get() = analytics.analyticsContext.traits().anonymousId()

    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        if (sendUserId) analytics.identify(userId)
    }

    override fun reset() = analytics.reset()

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) = listOf(platformEvent.type to properties(platformEvent))

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<Pair<String, Properties>> {
        // A playback event with no type is not sent.
        val type = videoEvent.type ?: return emptyList()
        if (type == "heartbeat") {
            val now = System.currentTimeMillis()
            // E.g. with heartbeatFrequency 10, a heartbeat 4 s after the last one sent is dropped
            // and one 10 s after passes; 0 passes them all. Only heartbeats that pass move
            // lastHeartbeat.
            if (now - lastHeartbeat < heartbeatFrequency * 1000L) return emptyList()
            lastHeartbeat = now
        }
        return listOf(type to properties(videoEvent))
    }

    /**
     * Copies the parsed fields into a new Properties for each event.
     */
    private fun properties(event: AnalyticsEvent) = Properties().apply { putAll(parseToMap(event)) }

    override fun track(parsedEvents: List<Pair<String, Properties>>) = parsedEvents.forEach { (name, properties) -> analytics.track(name, properties) }
}
