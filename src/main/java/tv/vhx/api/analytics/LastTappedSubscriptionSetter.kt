/*
 * Function object that records a tapped subscription, marking it SUBSCRIPTION and clearing any
 * pre-order flag left by an earlier tap.
 */
package tv.vhx.api.analytics

import tv.vhx.billing.BillingProduct

class LastTappedSubscriptionSetter(
    private val subscription: BillingProduct?
) : (AnalyticsIntegration<*>) -> Unit {
    override fun invoke(integration: AnalyticsIntegration<*>) {
        integration.lastTappedInApp = subscription
        integration.inAppType = AnalyticsIntegration.InAppType.SUBSCRIPTION
        integration.isPreOrder = false
    }
}
