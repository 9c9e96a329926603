/*
 * Wires leanback transport controls to the TV player adapter and the host's listener.
 * startPlayback fetches the video's delivery, then on the main thread prepares the player with the
 * stored speed and subtitle track and plays. savePositionAndStopPlayback and
 * restorePositionAndStartPlayback release the player and later replay the same video from the
 * saved position. Skip buttons appear only while the adapter supports them, checked on every
 * progress update. Subtitles and speed are handed to the listener.
 */
package tv.vhx.tv.player

import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.TextTrack
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/**
 * The TV player's transport controls over [TvPlayerAdapter]: play and pause, previous and next
 * while there are such videos, subtitles and playback speed. Starting a video loads its delivery,
 * then plays it with the viewer's subtitles and speed.
 */
class TvPlaybackControlGlue(videoFrame: FrameLayout, private val listener: Listener, playerAdapter: TvPlayerAdapter) :
    PlaybackTransportControlGlue<TvPlayerAdapter>(videoFrame.context, playerAdapter) {

    interface Listener {
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
        fun onPreviousMediaAction()
        fun onNextMediaAction()
        fun onSubtitlesAction()
        fun onPlaybackSpeedAction()
        fun onError(exception: Exception?)
    }

    private val skipPreviousAction = PlaybackControlsRow.SkipPreviousAction(context)
    private val skipNextAction = PlaybackControlsRow.SkipNextAction(context)
    private val subtitlesAction = PlaybackControlsRow.ClosedCaptioningAction(context)
    /**
     * Id 0 with a fast-forward icon; onActionClicked matches this instance.
     */
    private val speedAction = Action(0, context.getString(R.string.video_player_speed_title), null,
        ContextCompat.getDrawable(context, R.drawable.lb_ic_fast_forward))

    private var videoInfo: OttVideoInfo? = null
    /**
     * Set only by savePositionAndStopPlayback when a video was started, and cleared by the next
     * restore.
     */
    private var savedPosition: Long? = null

    /** The renderer plays no ads, so none is ever shown and the controls are never held back for one. */
    val isDisplayingAd = false
    val suppressShowControls: Boolean get() = isDisplayingAd

    val playbackInfo: PlaybackInfo? get() = playerAdapter.playbackInfo
    val textTracks: List<TextTrack>? get() = playbackInfo?.let { playerAdapter.player.textTracks }

    init {
        // Player errors reach the same listener callback as delivery failures in startPlayback.
        playerAdapter.errorListener = listener::onError
    }

    fun startPlayback(video: OttVideoInfo, block: ((PlaybackInfo.Builder) -> Unit)?): Disposable? {
        videoInfo = video
        title = video.video.title
        // Shown only for a live video that is still pending; any other video clears the message.
        listener.onShouldShowLiveNotStartedMessage(video.video.isLiveVideo && video.video.liveStatus == LiveStatus.PENDING)
        return RestClient.apiServices.delivery(video.video.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ delivery ->
                val info = PlaybackInfo.Builder(video, delivery).also { block?.invoke(it) }.build()
                playerAdapter.player.run {
                    prepare(info)
                    // Speed and subtitles are applied after prepare and before play, so the video
                    // starts with them.
                    speed = VHXApplication.preferences.playbackSpeed.value
                    // The stored track id is resolved against this video's tracks, with the first
                    // closed-caption track as the default. If no track has that id, none is
                    // selected.
                    val trackId = VHXApplication.preferences.getTextTrackId(textTracks, textTracks.firstOrNull { it.isClosedCaption })
                    textTracks.firstOrNull { it.id == trackId }?.let(::selectTextTrack)
                }
                playWhenPrepared()
            }, { listener.onError(it as? Exception) })
    }

    /** Plays the last video again from where [savePositionAndStopPlayback] left it. */
    fun restorePositionAndStartPlayback(): Disposable? {
        // With nothing saved, returns null and starts nothing. The saved position is used up, so a
        // second call also does nothing.
        val position = savedPosition ?: return null
        savedPosition = null
        return videoInfo?.let { startPlayback(it) { builder -> builder.setStartPosition(position) } }
    }

    fun savePositionAndStopPlayback() {
        // The position is saved only when a video was started; the player is released either way.
        if (videoInfo != null) savedPosition = currentPosition
        playerAdapter.player.release()
    }

    /** Shows the track at [index] of [textTracks]; any other index turns subtitles off. */
    fun selectTextTrack(index: Int) = playerAdapter.player.selectTextTrack(textTracks?.getOrNull(index))

    fun setPlaybackSpeed(value: Float) {
        playerAdapter.player.speed = value
    }

    fun rewind() = playerAdapter.rewind()

    fun fastForward() = playerAdapter.fastForward()

    /**
     * The skip buttons don't move the player themselves; the listener decides which video comes
     * next.
     */
    override fun next() = listener.onNextMediaAction()

    override fun previous() = listener.onPreviousMediaAction()

    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter)
        updateSkipActions(primaryActionsAdapter)
    }

    override fun onCreateSecondaryActions(secondaryActionsAdapter: ArrayObjectAdapter) {
        secondaryActionsAdapter.add(subtitlesAction)
        secondaryActionsAdapter.add(speedAction)
    }

    /**
     * Only the two secondary actions go to the listener; play, pause and the skips go through the
     * parent glue.
     */
    override fun onActionClicked(action: Action) = when (action) {
        subtitlesAction -> listener.onSubtitlesAction()
        speedAction -> listener.onPlaybackSpeedAction()
        else -> super.onActionClicked(action)
    }

    /** The previous and next videos change as the viewer goes, so their buttons follow. */
    override fun onUpdateProgress() {
        super.onUpdateProgress()
        (controlsRow?.primaryActionsAdapter as? ArrayObjectAdapter)?.let(::updateSkipActions)
    }

    private fun updateSkipActions(actions: ArrayObjectAdapter) {
        // The supported actions are bit flags; each skip button is added or removed to match its
        // flag.
        val supported = playerAdapter.supportedActions
        fun show(action: Action, flag: Int, first: Boolean) {
            val index = actions.indexOf(action)
            val wanted = supported and flag.toLong() != 0L
            // Previous goes at index 0, ahead of play and pause, and next goes at the end. A
            // button already present is left in place, so repeated calls change nothing.
            if (wanted && index < 0) actions.add(if (first) 0 else actions.size(), action)
            if (!wanted && index >= 0) actions.removeItems(index, 1)
        }
        show(skipPreviousAction, PlaybackBaseControlGlue.ACTION_SKIP_TO_PREVIOUS, true)
        show(skipNextAction, PlaybackBaseControlGlue.ACTION_SKIP_TO_NEXT, false)
    }
}
