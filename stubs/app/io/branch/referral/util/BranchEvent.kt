/* Stand-in for Branch's custom event (see io/branch/referral/Branch.kt). */
package io.branch.referral.util

import android.content.Context
import io.branch.referral.Branch

class BranchEvent(val eventName: String) {
    val customData = mutableMapOf<String, String>()

    fun addCustomDataProperty(key: String, value: String) = apply { customData[key] = value }

    /**
     * Only adds the event to Branch.logged, whereas Branch's SDK sends it to Branch's servers.
     */
    fun logEvent(context: Context) = Branch.logged.add(this)
}
