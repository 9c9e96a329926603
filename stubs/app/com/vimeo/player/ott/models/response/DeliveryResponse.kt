/*
 * Stand-in for the player SDK's delivery answer (com.vimeo.player.*), which no registry serves:
 * the streams a video can be played from. [forceIgnoreDash] is the SDK's switch that leaves
 * DASH streams out of every answer read afterwards in the process.
 */
package com.vimeo.player.ott.models.response

class DeliveryResponse(private val allStreams: List<Stream> = emptyList()) {

    class Stream(val format: String, val url: String)

    val streams: List<Stream> get() = if (forceIgnoreDash) allStreams.filter { it.format != "dash" } else allStreams

    companion object {
        @JvmStatic
        var forceIgnoreDash = false
    }
}
