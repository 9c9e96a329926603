package tv.vhx

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Lets the LiveData posts in flight land before a test ends: a post lost with the test's looper
 * would block later postValue calls on the app's singleton LiveData.
 */
fun landLiveDataPosts() = repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
