/*
 * Function object that records a tapped one-off product on an integration: isPurchase selects
 * PURCHASE, otherwise RENTAL, and the pre-order flag is copied as given.
 */
package tv.vhx.api.analytics

import tv.vhx.billing.BillingProduct

class LastTappedInAppSetter(
    private val inAppProduct: BillingProduct?,
    private val isPurchase: Boolean,
    private val isPreOrder: Boolean
) : (AnalyticsIntegration<*>) -> Unit {
    override fun invoke(integration: AnalyticsIntegration<*>) {
        integration.lastTappedInApp = inAppProduct
        integration.inAppType = if (isPurchase) AnalyticsIntegration.InAppType.PURCHASE else AnalyticsIntegration.InAppType.RENTAL
        integration.isPreOrder = isPreOrder
    }
}
