/*
 * Lists every playback speed as a choice, checks the saved preference's speed, and hands the
 * picked speed to the listener set through setPlaybackSpeedSelectedListener; until one is set,
 * picks do nothing.
 */
package tv.vhx.tv.player

import tv.vhx.R
import tv.vhx.VHXApplication

/** Picks the playback speed; the viewer's current one is checked. */
class TvPlaybackSpeedPickerFragment : TvPickerFragment() {

    private var onSelected: (PlaybackSpeed) -> Unit = {}

    fun setPlaybackSpeedSelectedListener(listener: (PlaybackSpeed) -> Unit) {
        onSelected = listener
    }

    override val titleRes get() = R.string.video_player_speed_title
    override val choices get() = PlaybackSpeed.values().map { it.label }
    override val checkedIndex get() = VHXApplication.preferences.playbackSpeed.ordinal

    /**
     * The index maps straight back to a speed because choices lists values() in declaration order,
     * the same order checkedIndex uses through ordinal: index 2 is the third speed.
     */
    override fun onPicked(index: Int) = onSelected(PlaybackSpeed.values()[index])
}
