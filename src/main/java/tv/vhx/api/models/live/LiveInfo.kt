package tv.vhx.api.models.live

import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo

/** Where a live video stands. */
class LiveInfo(val liveStatus: LiveStatus)

/** Null for a video that is not live. */
val OttVideo.liveInfo: LiveInfo? get() = if (isLiveVideo) LiveInfo(liveStatus) else null
