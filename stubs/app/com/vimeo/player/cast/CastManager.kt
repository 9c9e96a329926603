/* Stand-in for the player SDK's cast session (no cast device here): never connected. */
package com.vimeo.player.cast

class CastManager {
    val isConnected = false

    /** Clears the subtitle name the receiver shows; with no receiver there is none. */
    fun clearTextTrackName() = Unit
}
