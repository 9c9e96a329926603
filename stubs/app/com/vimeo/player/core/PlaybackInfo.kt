/*
 * Stand-in for the player SDK's playback description (see com/vimeo/player/ott/models/Item.kt):
 * what the renderer plays, built from the video and its delivery (stream and text tracks).
 */
package com.vimeo.player.core

import com.vimeo.player.ott.models.response.DeliveryResponse
import com.vimeo.player.ott.models.video.OttStreamProvider
import com.vimeo.player.ott.models.video.OttVideoInfo

class PlaybackInfo private constructor(
    val videoId: Long,
    val isLive: Boolean,
    val durationMs: Long,
    val stream: DeliveryResponse.Stream?,
    val textTracks: List<TextTrack>,
    val startPosition: Long,
) {
    class Builder(private val videoInfo: OttVideoInfo, private val delivery: DeliveryResponse) {
        private var startPosition: Long? = null
        private var startOver = false

        fun setStartPosition(positionMs: Long) = apply { startPosition = positionMs }

        /** Starts at the beginning instead of where the video's play state left off. */
        fun setStartOver(startOver: Boolean) = apply { this.startOver = startOver }

        fun build() = with(videoInfo.video) {
            PlaybackInfo(id, isLiveVideo, duration.seconds * 1000, OttStreamProvider.stream(delivery), delivery.textTracks,
                startPosition ?: if (startOver) 0 else videoInfo.resumePositionMs)
        }
    }
}

/** A subtitle or caption track of a delivery; the renderer reads WebVTT ("vtt") only. */
class TextTrack(
    val id: String = "",
    val label: String = "",
    val languageCode: String? = null,
    val isClosedCaption: Boolean = false,
    val format: String = "vtt",
)
