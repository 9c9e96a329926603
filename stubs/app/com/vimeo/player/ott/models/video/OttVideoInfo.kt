/*
 * Stand-ins for the player SDK's playable video (see com/vimeo/player/ott/models/Item.kt): the
 * video with the position its play state resumes at, and the SDK's choice of stream.
 */
package com.vimeo.player.ott.models.video

import com.vimeo.player.ott.models.response.DeliveryResponse

class OttVideoInfo(val video: OttVideo, val resumePositionMs: Long = 0)

object OttStreamProvider {
    /** Set after a DRM failure: every stream picked afterwards in the process is SD. */
    var forceSdQuality = false

    fun stream(delivery: DeliveryResponse): DeliveryResponse.Stream? =
        delivery.streams.firstOrNull { !forceSdQuality || it.quality == "sd" }
}
