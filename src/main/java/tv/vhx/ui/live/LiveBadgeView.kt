/*
 * Declares the three badge states and maps a live status onto them.
 */
package tv.vhx.ui.live

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.vimeo.player.ott.models.video.LiveStatus
import tv.vhx.api.models.live.LiveInfo

/** The badge of a live video: live now, upcoming, or ended. */
class LiveBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    sealed class State {
        object Live : State()
        object Upcoming : State()
        object Ended : State()
    }
}

/**
 * Only STARTED shows Live and only PENDING shows Upcoming; any other status falls through to
 * Ended.
 */
fun LiveInfo.toLiveBadgeViewState(): LiveBadgeView.State = when (liveStatus) {
    LiveStatus.STARTED -> LiveBadgeView.State.Live
    LiveStatus.PENDING -> LiveBadgeView.State.Upcoming
    else -> LiveBadgeView.State.Ended
}
