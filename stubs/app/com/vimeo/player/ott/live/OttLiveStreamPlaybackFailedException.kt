/* Stand-in for the player SDK's live error (see com/vimeo/player/ott/models/Item.kt): what the renderer reports when a live stream fails, wrapping the renderer's own error. */
package com.vimeo.player.ott.live

class OttLiveStreamPlaybackFailedException(val wrappedPlayerException: Throwable?) : Exception(wrappedPlayerException)
