/* Stand-in for the player SDK's video model (see Item.kt). */
package com.vimeo.player.ott.models.video

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.VideoMetadata
import java.util.Date

open class OttVideo : Item() {
    var metadata: VideoMetadata? = null
    @SerializedName("duration") private var durationOrNull: Duration? = null
    var isLiveVideo: Boolean = false
    @SerializedName("liveStatus") private var liveStatusOrNull: LiveStatus? = null
    var scheduledAt: Date? = null
    var liveEventId: Long? = null
    var canonicalCollectionId: Long? = null

    val duration: Duration get() = durationOrNull ?: Duration()

    var liveStatus: LiveStatus
        get() = liveStatusOrNull ?: LiveStatus.NONE
        set(value) { liveStatusOrNull = value }

    class Duration(val seconds: Long = 0)
}

enum class LiveStatus { NONE, PENDING, STARTED, ENDED }
