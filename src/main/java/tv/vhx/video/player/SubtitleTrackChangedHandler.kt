package tv.vhx.video.player

import tv.vhx.VHXApplication

/**
 * Handles a change of the subtitle track.
 *
 * Saves the language code of the selected track to the preferences, clears the
 * cast text track name when casting is not connected, and refreshes the
 * available actions of a state that is not loading.
 */
internal class SubtitleTrackChangedHandler(
    private val glue: PlaybackControlGlue,
    private val currentSubtitleTrackId: String?
) : (PlayerView.State) -> PlayerView.State {

    override fun invoke(currentState: PlayerView.State): PlayerView.State {

        // Nothing is saved when there is no playback info.
        glue.playerAdapter.playbackInfo?.let {
            val selectedTrack = glue.playerAdapter.textTracks.firstOrNull { it.id == currentSubtitleTrackId }

            // The preference stores the language code, not the track id; if no track matches the
            // id (including a null id with no null-id track), null is written.
            VHXApplication.preferences.textTrackId = selectedTrack?.languageCode
        }

        // A connected cast session keeps its text track name.
        VHXApplication.castManager?.takeIf { !it.isConnected }?.clearTextTrackName()

        // A loading state is returned unchanged, so its available actions are not refreshed.
        return if (currentState.isLoading) {
            currentState
        } else {
            currentState.copy(
                availableActions = glue.availableActions
            )
        }
    }

}
