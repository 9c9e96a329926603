/*
 * Sends each platform and playback event, as a map of its fields, to the API's analytics endpoint.
 */
package tv.vhx.api.analytics

import tv.vhx.api.RestClient
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/** The platform's analytics, sent to the API. */
class OTTAnalyticsIntegration : AnalyticsIntegration<Map<String, Any?>>() {

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) = listOf(parseToMap(platformEvent))

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent) = listOf(parseToMap(videoEvent))

    override fun track(parsedEvents: List<Map<String, Any?>>) {
        // The Disposable is not kept, and failures only reach logException.
        RestClient.apiServices.analyticsEvents(parsedEvents).subscribe({}, AnalyticsClient::logException)
    }
}
