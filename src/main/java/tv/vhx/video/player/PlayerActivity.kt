/*
 * Hosts the phone player. onCreate builds the PlayerView and the glue, wires the buttons to
 * glue.onAction and starts playback of the video id in the intent, keeping the subscription in
 * disposables. Any failure is logged, shown as a toast and ends the activity. onStop pauses, and
 * onDestroy drops the load before releasing the player.
 */
package tv.vhx.video.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/** The phone player: plays the video the intent names; a failure closes it with a message. */
class PlayerActivity : AppCompatActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var glue: PlaybackControlGlue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val playerView = PlayerView(this)
        setContentView(playerView)
        glue = PlaybackControlGlue(playerView) {
            AnalyticsClient.logException(it)
            VHXApplication.showToast(R.string.general_content_load_title_error)
            finish()
        }
        playerView.setOnActionListener(glue::onAction)
        // Without the extra, the id read is 0.
        glue.startPlayback(intent.getLongExtra(VIDEO_ID_EXTRA, 0)).addTo(disposables)
    }

    override fun onStop() {
        super.onStop()
        glue.playerAdapter.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing first keeps a late load result from preparing a player that is being released.
        disposables.clear()
        glue.playerAdapter.release()
    }

    companion object {
        private const val VIDEO_ID_EXTRA = "PlayerActivity.videoId"

        fun start(context: Context, videoId: Long) =
            context.startActivity(Intent(context, PlayerActivity::class.java).putExtra(VIDEO_ID_EXTRA, videoId))
    }
}
