package tv.vhx.api.analytics.models

import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.ui.item.ContextParent

/** An event for the analytics integrations; they read it by its field names (through Gson). */
sealed class AnalyticsEvent(
    var siteId: Long? = null,
    var userEmail: String? = null,
    var deviceId: String? = null,
    var platformVersion: String? = null,
    var videoId: Long? = null,
    var videoTitle: String? = null,
    var collectionId: Long? = null,
    var collectionTitle: String? = null,
) {
    companion object {
        /** The player's event, whose keys are the field names of [AnalyticsVideoEvent]; null if it names no video. */
        fun fromMap(map: Map<String, Any>): AnalyticsEvent? = with(RestClient.gson) {
            fromJson(toJsonTree(map), AnalyticsVideoEvent::class.java).takeIf { it.videoId != null }
        }
    }
}

/** A playback event of the player: `type` such as "play" or "heartbeat", at `timecode` seconds. */
class AnalyticsVideoEvent(
    val type: String? = null,
    val timecode: Long? = null,
    var productId: Long? = null,
    var fromLiveEvent: Boolean = false,
) : AnalyticsEvent()

class AnalyticsPlatformEvent(
    val timestamp: Long,
    val type: String,
    val platformId: Int,
    val userId: String?,
    userEmail: String?,
    deviceId: String,
    val sessionId: String,
    val deviceType: String,
    val platformType: String,
    platformVersion: String,
    val screen: String?,
    val screenVx: String? = null,
    val productId: Long,
    siteId: Long,
    videoId: Long? = null,
    videoTitle: String? = null,
    collectionId: Long? = null,
    collectionTitle: String? = null,
    val itemId: Long? = null,
    val itemType: AnalyticsItemType? = null,
    val contextParent: ContextParent? = null,
    val itemIndex: Int? = null,
    val itemTotal: Int? = null,
    val searchQuery: String? = null,
) : AnalyticsEvent(siteId, userEmail, deviceId, platformVersion, videoId, videoTitle, collectionId, collectionTitle)
