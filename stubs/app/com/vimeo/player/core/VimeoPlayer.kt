/*
 * Stand-in for the player SDK's renderer (see com/vimeo/player/ott/models/Item.kt): no decoder
 * here, so it "plays" the stream of a PlaybackInfo by advancing a clock to its duration at the
 * chosen speed. It seeks, lists the delivery's text tracks, reports completion and errors, and
 * hands its playback events to the analytics listener.
 */
package com.vimeo.player.core

import android.graphics.Color
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import com.vimeo.player.ott.live.OttLiveStreamPlaybackFailedException

/** Draws into [surface]: black, as no decoder paints a picture. */
class VimeoPlayer(surface: ViewGroup) {

    init {
        surface.setBackgroundColor(Color.BLACK)
    }

    interface Listener {
        fun onStateChanged()
        fun onPositionChanged()
        fun onCompleted()
        fun onError(exception: Exception)
        fun onTextTrackChanged(track: TextTrack?)
    }

    /** A renderer error; [textTrack] names the text track it came from, if any. */
    class PlaybackException(message: String, cause: Throwable? = null, val textTrack: TextTrack? = null) : Exception(message, cause)

    var listener: Listener? = null
    var analyticsListener: VimeoAnalyticsListener? = null

    var playbackInfo: PlaybackInfo? = null
        private set
    val textTracks: List<TextTrack> get() = playbackInfo?.textTracks.orEmpty()
    var isPlaying = false
        private set
    var speed = 1f
        set(value) {
            advance()
            field = value
        }
    val duration: Long get() = playbackInfo?.durationMs ?: 0
    val currentPosition: Long get() = advance().let { position }

    private var position = 0L
    private var clock = 0L
    private var ticks = 0
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            advance()
            listener?.onPositionChanged()
            if (position >= duration) {
                isPlaying = false
                send("ended")
                listener?.onCompleted()
            } else {
                if (++ticks % 10 == 0) send("heartbeat")
                handler.postDelayed(this, 1000)
            }
        }
    }

    /** Loads [info]: an HD stream fails to decrypt on a device without [hdDecryption]. */
    fun prepare(info: PlaybackInfo) {
        release()
        if (info.stream?.quality == "hd" && !hdDecryption) {
            val cause = MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION, "HD needs hardware DRM")
            return fail(PlaybackException("Decryption failed", cause), info.isLive)
        }
        playbackInfo = info
        position = info.startPosition
        handler.post { listener?.onStateChanged() }
    }

    fun play() {
        if (playbackInfo == null || isPlaying) return
        clock = SystemClock.uptimeMillis()
        isPlaying = true
        send("play")
        handler.postDelayed(tick, 1000)
        listener?.onStateChanged()
    }

    fun pause() {
        if (!isPlaying) return
        advance()
        isPlaying = false
        handler.removeCallbacks(tick)
        send("pause")
        listener?.onStateChanged()
    }

    fun seekTo(positionMs: Long) {
        advance()
        position = positionMs.coerceIn(0, duration)
        listener?.onPositionChanged()
    }

    /** Shows [track] (none for null); a track in a format other than WebVTT fails to load. */
    fun selectTextTrack(track: TextTrack?) {
        if (track != null && track.format != "vtt") {
            fail(PlaybackException("Cannot read ${track.format} subtitles", textTrack = track), playbackInfo?.isLive == true)
        } else {
            listener?.onTextTrackChanged(track)
        }
    }

    fun release() {
        isPlaying = false
        handler.removeCallbacks(tick)
        playbackInfo = null
    }

    private fun fail(exception: Exception, live: Boolean) {
        handler.post { listener?.onError(if (live) OttLiveStreamPlaybackFailedException(exception) else exception) }
    }

    private fun advance() {
        val now = SystemClock.uptimeMillis()
        if (isPlaying) position = minOf(duration, position + ((now - clock) * speed).toLong())
        clock = now
    }

    private fun send(type: String) {
        val info = playbackInfo ?: return
        analyticsListener?.onEventDeliverySuccess(mapOf("type" to type, "videoId" to info.videoId, "timecode" to position / 1000))
    }

    companion object {
        /** Whether this device's DRM decrypts HD streams (a device setting; tests may turn it off). */
        var hdDecryption = true
    }
}
