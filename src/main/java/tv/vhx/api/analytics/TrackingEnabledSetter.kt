/*
 * Copies the branded analytics switch into an integration, so trackEvent drops every event when it
 * is off.
 */
package tv.vhx.api.analytics

import tv.vhx.util.Branded

object TrackingEnabledSetter : (AnalyticsIntegration<*>) -> Unit {
    override fun invoke(integration: AnalyticsIntegration<*>) {
        integration.isTrackingEnabled = Branded.enableAnalyticsTools
    }
}
