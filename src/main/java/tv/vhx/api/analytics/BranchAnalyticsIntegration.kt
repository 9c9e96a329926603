/*
 * Reports platform events to Branch as custom events and sets or clears Branch's identity on
 * sign-in and sign-out.
 */
package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.Branded

/** Branch attribution, for the brand's Branch key, joined to Segment's anonymous id; playback is not reported. */
class BranchAnalyticsIntegration(private val context: Context, segmentAnonymousId: String?) : AnalyticsIntegration<BranchEvent>() {

    /**
     * Branded.branchKey must be set before this is built; null throws here.
     */
    private val branch = Branch.getAutoInstance(context, Branded.branchKey!!).apply {
        // The backslash escapes Kotlin's template sign, so the key is literally
        // $segment_anonymous_id; with no id nothing is set.
        segmentAnonymousId?.also { setRequestMetadata("\$segment_anonymous_id", it) }
    }

    override fun identify(userId: String, ssoId: String?, email: String, name: String) = branch.setIdentity(userId)

    override fun reset() = branch.logout()

    /**
     * Custom data properties take strings, so each value from parseToMap goes through toString().
     */
    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) =
        listOf(BranchEvent(platformEvent.type).apply { parseToMap(platformEvent).forEach { (key, value) -> addCustomDataProperty(key, value.toString()) } })

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent) = emptyList<BranchEvent>()

    override fun track(parsedEvents: List<BranchEvent>) = parsedEvents.forEach { it.logEvent(context) }

    companion object {
        /**
         * Reaches the shared instance without a key or an integration object.
         */
        fun disableTracking(context: Context) = Branch.getAutoInstance(context).disableTracking(true)
    }
}
