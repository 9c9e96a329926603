/*
 * A video's playback position in seconds and whether it was completed.
 */
package tv.vhx.api.models.video.playstate

class PlayState(
    val videoId: Long = 0,
    val timeCodeInSeconds: Long = 0,
    val completed: Boolean = false,
)
