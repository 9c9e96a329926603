/* Stand-in for the Facebook SDK's event logger (see com/facebook/FacebookSdk.kt). */
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

class AppEventsLogger private constructor() {

    /**
     * Only appends to logged; the SDK itself sends logged events to Facebook.
     */
    fun logEvent(eventName: String, parameters: Bundle) {
        logged += eventName to parameters
    }

    companion object {
        val logged: MutableList<Pair<String, Bundle>> = CopyOnWriteArrayList()
        private var userId: String? = null

        fun newLogger(context: Context) = AppEventsLogger()

        fun setUserID(userID: String) {
            userId = userID
        }

        fun getUserID() = userId

        fun clearUserID() {
            userId = null
        }
    }
}
