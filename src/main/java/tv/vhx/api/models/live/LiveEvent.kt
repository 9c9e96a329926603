package tv.vhx.api.models.live

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.LiveStatus
import tv.vhx.api.models.video.Video
import java.util.Date

class LiveEvent : Item() {
    var liveStatus: LiveStatus? = null
    var scheduledAt: Date? = null
    var latestVideoId: Long? = null
}

/** A video of a live event; it carries its event. */
class LiveEventVideo : Video() {
    var liveEvent: LiveEvent = LiveEvent()
    var isLatestVideo: Boolean = false
}
