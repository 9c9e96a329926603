/*
 * Stand-in for Branch's Android SDK (io.branch.referral). The real one is served, but it opens its
 * sessions with Branch's servers, which can't be reached here. This one keeps what it is given in
 * memory; its events go to `Branch.logged`.
 */
package io.branch.referral

import android.content.Context
import io.branch.referral.util.BranchEvent
import java.util.concurrent.CopyOnWriteArrayList

class Branch private constructor() {
    val requestMetadata = mutableMapOf<String, String>()
    private var identity: String? = null
    private var trackingDisabled = false

    fun setRequestMetadata(key: String, value: String) {
        requestMetadata[key] = value
    }

    fun setIdentity(userId: String) {
        identity = userId
    }

    fun logout() {
        identity = null
    }

    fun disableTracking(disableTracking: Boolean) {
        trackingDisabled = disableTracking
    }

    fun isTrackingDisabled() = trackingDisabled

    companion object {
        private val instance = Branch()
        val logged: MutableList<BranchEvent> = CopyOnWriteArrayList()

        fun getAutoInstance(context: Context) = instance

        fun getAutoInstance(context: Context, branchKey: String) = instance
    }
}
