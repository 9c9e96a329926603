/*
 * Stand-in for the player SDK's delivery answer (com.vimeo.player.*, see com/vimeo/player/ott/models/Item.kt),
 * which no registry serves: the streams a video can be played from, and its text tracks.
 * [forceIgnoreDash] is the SDK's switch that leaves DASH streams out of every answer read
 * afterwards in the process.
 */
package com.vimeo.player.ott.models.response

import com.google.gson.annotations.SerializedName
import com.vimeo.player.core.TextTrack

class DeliveryResponse(@SerializedName("streams") private val allStreams: List<Stream> = emptyList(), val textTracks: List<TextTrack> = emptyList()) {

    class Stream(val format: String = "", val url: String = "", val quality: String = "")

    val streams: List<Stream> get() = if (forceIgnoreDash) allStreams.filter { it.format != "dash" } else allStreams

    companion object {
        @JvmStatic
        var forceIgnoreDash = false
    }
}
