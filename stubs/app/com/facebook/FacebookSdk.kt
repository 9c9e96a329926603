/*
 * Stand-in for the Facebook SDK (com.facebook). The real one is served, but it loads the app's
 * settings from Facebook's servers once initialised, which can't be reached here. This one keeps
 * its switch; its logger keeps the events in memory.
 */
package com.facebook

import android.content.Context

object FacebookSdk {
    private var autoLogAppEvents = true

    fun setApplicationId(applicationId: String) {}

    fun sdkInitialize(context: Context) {}

    fun setAutoLogAppEventsEnabled(flag: Boolean) {
        autoLogAppEvents = flag
    }

    fun getAutoLogAppEventsEnabled() = autoLogAppEvents
}
