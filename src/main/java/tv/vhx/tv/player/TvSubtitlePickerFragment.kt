package tv.vhx.tv.player

import tv.vhx.R

/** Picks the subtitles: Off, or one of the track names in the "text_track_array" argument. */
class TvSubtitlePickerFragment : TvPickerFragment() {

    private var onSelected: (Int) -> Unit = {}

    fun setSubtitleSelectedListener(listener: (index: Int) -> Unit) {
        onSelected = listener
    }

    override val titleRes get() = R.string.video_player_subtitles_title
    override val choices
        get() = listOf(getString(R.string.video_player_subtitles_off)) + requireArguments().getStringArrayList("text_track_array").orEmpty()

    // Off comes first, so a track's choice is one below its index; Off gives -1.
    override val checkedIndex get() = requireArguments().getInt("current_text_track_index") + 1

    override fun onPicked(index: Int) = onSelected(index - 1)
}
