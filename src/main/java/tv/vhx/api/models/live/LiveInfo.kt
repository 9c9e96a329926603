package tv.vhx.api.models.live

import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication

/** Where a live video stands. */
class LiveInfo(val liveStatus: LiveStatus) {

    /** What the video's live state says to a viewer; none for a video that is not live. */
    val description: String?
        get() = when (liveStatus) {
            LiveStatus.PENDING -> VHXApplication.getString(R.string.live_info_upcoming)
            LiveStatus.STARTED -> VHXApplication.getString(R.string.live_info_live_now)
            LiveStatus.ENDED -> VHXApplication.getString(R.string.live_info_ended)
            LiveStatus.NONE -> null
        }
}

/** Null for a video that is not live. */
val OttVideo.liveInfo: LiveInfo? get() = if (isLiveVideo) LiveInfo(liveStatus) else null
