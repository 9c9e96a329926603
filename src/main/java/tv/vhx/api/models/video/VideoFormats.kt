package tv.vhx.api.models.video

import com.vimeo.player.ott.models.video.OttVideo

/** "1h 45m", "25m" or "40s". */
fun OttVideo.Duration.getFormattedSuffixed(): String {
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    return when {
        hours > 0 -> "${hours}h ${minutes}m"
        minutes > 0 -> "${minutes}m"
        else -> "${seconds}s"
    }
}

/** Where a video's download stands. */
enum class DownloadStatus { NONE, QUEUED, STARTING, IN_PROGRESS, PAUSED, FAILED, STOPPED, WAITING_CONNECTION, COMPLETED }
