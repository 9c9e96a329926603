/*
 * Stand-in for the player SDK's delivery answer (see com/vimeo/player/ott/models/Item.kt): the
 * streams a video can be played from, and its text tracks.
 */
package com.vimeo.player.ott.models.response

import com.vimeo.player.core.TextTrack

class DeliveryResponse(val streams: List<Stream> = emptyList(), val textTracks: List<TextTrack> = emptyList()) {

    class Stream(val format: String = "", val url: String = "", val quality: String = "")
}
