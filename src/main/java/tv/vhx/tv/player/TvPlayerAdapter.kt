/*
 * Adapts the renderer to Leanback's PlayerAdapter. Transport calls go straight to the player, and
 * the player's listener callbacks are relayed to the glue's callback so the controls refresh.
 * Which skip actions are offered depends on the InfoProvider at the moment Leanback asks. Errors
 * go to errorListener, and subtitle changes are saved to preferences for later videos.
 */
package tv.vhx.tv.player

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlayerAdapter
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.TextTrack
import com.vimeo.player.core.VimeoPlayer
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/**
 * Leanback's player adapter over the renderer, which draws into [videoFrame]. The subtitles the
 * viewer turns on or off are kept for the next videos.
 */
class TvPlayerAdapter(videoFrame: FrameLayout, private val infoProvider: InfoProvider) : PlayerAdapter(), VimeoPlayer.Listener {

    interface InfoProvider {
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    /**
     * The listeners are wired as the player is built, so none of its callbacks come before this
     * adapter is listening.
     */
    val player = VimeoPlayer(videoFrame).also {
        it.listener = this
        it.analyticsListener = AnalyticsClient.vimeoAnalyticsListener
    }

    /** Where an ad's own controls go; the renderer plays no ads. */
    val customAdControlsContainer: ViewGroup? = null

    val playbackInfo: PlaybackInfo? get() = player.playbackInfo

    /** Receives the renderer's errors. */
    var errorListener: (Exception) -> Unit = {}

    override fun play() = player.play()
    override fun pause() = player.pause()
    override fun seekTo(positionInMs: Long) = player.seekTo(positionInMs)
    /**
     * This skips 10 s from the current position, and the result goes to seekTo as is: at 5000 ms,
     * rewind asks for -5000.
     */
    override fun fastForward() = seekTo(currentPosition + SKIP_MS)
    override fun rewind() = seekTo(currentPosition - SKIP_MS)
    override fun isPlaying() = player.isPlaying
    /**
     * Prepared means the player has playback info.
     */
    override fun isPrepared() = player.playbackInfo != null
    override fun getDuration() = player.duration
    override fun getCurrentPosition() = player.currentPosition

    /**
     * Play/pause is always offered, previous and next only while the provider reports such media.
     * The last video of a list therefore gets no SKIP_TO_NEXT.
     */
    override fun getSupportedActions(): Long = PlaybackBaseControlGlue.ACTION_PLAY_PAUSE.toLong() or
        (if (infoProvider.hasPreviousMedia()) PlaybackBaseControlGlue.ACTION_SKIP_TO_PREVIOUS.toLong() else 0) or
        (if (infoProvider.hasNextMedia()) PlaybackBaseControlGlue.ACTION_SKIP_TO_NEXT.toLong() else 0)

    /**
     * One state change refreshes the prepared state, the duration and the play state, in that
     * order.
     */
    override fun onStateChanged() = callback.run {
        onPreparedStateChanged(this@TvPlayerAdapter)
        onDurationChanged(this@TvPlayerAdapter)
        onPlayStateChanged(this@TvPlayerAdapter)
    }

    override fun onPositionChanged() = callback.onCurrentPositionChanged(this)

    /**
     * The play state is reported before completion, so the glue has the final state when it
     * handles onPlayCompleted.
     */
    override fun onCompleted() = callback.run {
        onPlayStateChanged(this@TvPlayerAdapter)
        onPlayCompleted(this@TvPlayerAdapter)
    }

    override fun onError(exception: Exception) = errorListener(exception)

    override fun onTextTrackChanged(track: TextTrack?) {
        // Turning subtitles off passes a null track and stores null, so later videos start without
        // subtitles.
        VHXApplication.preferences.textTrackId = track?.languageCode
    }

    private companion object {
        const val SKIP_MS = 10_000L
    }
}
