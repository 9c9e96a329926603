package tv.vhx

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Lets the LiveData posts in flight land before a test ends: a post lost with the test's looper
 * would block later postValue calls on the app's singleton LiveData.
 */
fun landLiveDataPosts() = repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

/** Lets time pass on the main thread, 50 ms a step, while the network runs; [step] runs after each (e.g. a frame). */
fun passTime(ms: Long, step: () -> Unit = {}) = repeat((ms / 50).toInt()) {
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    step()
}
