package tv.vhx.api.models.video

import androidx.annotation.StringRes
import tv.vhx.R

/** The streaming quality the viewer chose: the player plays no rendition taller than [maxHeight] (null: any). */
enum class StreamQuality(@StringRes val entryName: Int, val maxHeight: Int?) {
    AUTO(R.string.settings_quality_auto_text, null),
    HIGH(R.string.settings_quality_high_text, 1080),
    MEDIUM(R.string.settings_quality_medium_text, 720),
    LOW(R.string.settings_quality_low_text, 360),
}

/** The quality downloads are made in: the tallest rendition up to [maxHeight]. */
enum class DownloadQuality(@StringRes val entryName: Int, val maxHeight: Int) {
    HIGH(R.string.settings_quality_high_text, 1080),
    MEDIUM(R.string.settings_quality_medium_text, 720),
    LOW(R.string.settings_quality_low_text, 360),
}
