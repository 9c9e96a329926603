package tv.vhx.util.download

import com.vimeo.player.core.VimeoPlayer

/** Whether the player failed over a text track (subtitles) rather than the video. */
fun Throwable.isSubtitlesRelated(): Boolean = (this as? VimeoPlayer.PlaybackException)?.textTrack != null
