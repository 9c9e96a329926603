/*
 * Connects the phone PlayerView to a VimeoPlayer. startPlayback fetches the video and its delivery
 * together and builds the PlaybackInfo. Then, on the main thread, it prepares the player, selects
 * the viewer's saved subtitle track and plays. A fetch failure or a player error goes to
 * errorHandler. The player's callbacks push new view state: state changes and completion clear the
 * spinner and recompute the offered actions, and a subtitle change is applied as a
 * SubtitleTrackChangedHandler reducer.
 */
package tv.vhx.video.player

import androidx.appcompat.app.AlertDialog
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.TextTrack
import com.vimeo.player.core.VimeoPlayer
import com.vimeo.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.interactors.brand.BrandInteractor

/**
 * The phone player's controls over the renderer ([playerAdapter]): the actions the viewer has now
 * and their effect. A change of subtitles goes through [SubtitleTrackChangedHandler].
 */
class PlaybackControlGlue(private val playerView: PlayerView, private val errorHandler: (Throwable) -> Unit) : VimeoPlayer.Listener {

    /**
     * The listener is set when the player is built, so callbacks reach the view from the start.
     */
    val playerAdapter = VimeoPlayer(playerView.videoFrame).also {
        it.listener = this
        it.analyticsListener = AnalyticsClient.vimeoAnalyticsListener
    }

    /**
     * This is recomputed on each read. A playing video with tracks offers {PAUSE, SUBTITLES}, and
     * a paused one without tracks offers {PLAY}.
     */
    val availableActions: Set<PlayerView.Action>
        get() = setOfNotNull(
            if (playerAdapter.isPlaying) PlayerView.Action.PAUSE else PlayerView.Action.PLAY,
            PlayerView.Action.SUBTITLES.takeIf { playerAdapter.textTracks.isNotEmpty() },
        )

    /** Loads the video and its delivery, then plays it with the viewer's subtitles. */
    fun startPlayback(videoId: Long): Disposable = BrandInteractor.siteApiClient.video(videoId).get()
        .zipWith(RestClient.apiServices.delivery(videoId)) { video, delivery -> PlaybackInfo.Builder(OttVideoInfo(video), delivery).build() }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ info ->
            playerAdapter.prepare(info)
            // The preference picks a track id, with the first closed-caption track as the
            // fallback. If no track has that id, no track is selected.
            val trackId = VHXApplication.preferences.getTextTrackId(info.textTracks, info.textTracks.firstOrNull { it.isClosedCaption })
            info.textTracks.firstOrNull { it.id == trackId }?.let(playerAdapter::selectTextTrack)
            playerAdapter.play()
        }, errorHandler)

    fun onAction(action: PlayerView.Action) = when (action) {
        PlayerView.Action.PLAY -> playerAdapter.play()
        PlayerView.Action.PAUSE -> playerAdapter.pause()
        PlayerView.Action.SUBTITLES -> pickSubtitles()
    }

    private fun pickSubtitles() {
        val tracks = playerAdapter.textTracks
        // Row 0 is "off", so which - 1 indexes the tracks. Picking row 0 gives getOrNull(-1) =
        // null, which turns subtitles off, and row 2 selects tracks[1].
        val names = listOf(playerView.context.getString(R.string.video_player_subtitles_off)) + tracks.map { it.label }
        AlertDialog.Builder(playerView.context).setTitle(R.string.video_player_subtitles_title)
            .setItems(names.toTypedArray()) { _, which -> playerAdapter.selectTextTrack(tracks.getOrNull(which - 1)) }
            .show()
    }

    override fun onStateChanged() = playerView.update { it.copy(isLoading = false, availableActions = availableActions) }

    /**
     * Position ticks don't change the view state.
     */
    override fun onPositionChanged() = Unit

    override fun onCompleted() = onStateChanged()

    override fun onError(exception: Exception) = errorHandler(exception)

    override fun onTextTrackChanged(track: TextTrack?) = playerView.update(SubtitleTrackChangedHandler(this, track?.id))
}
