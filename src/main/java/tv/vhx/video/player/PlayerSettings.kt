package tv.vhx.video.player

/** What the players read of the viewer's playback settings while they play. */
class PlayerSettings(var shouldLoop: Boolean)
