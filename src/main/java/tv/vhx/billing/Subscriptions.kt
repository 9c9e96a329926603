package tv.vhx.billing

import appstore.AppStore

/** The subscription plans of the site's main product that the store sells. */
class SubscriptionsBillingProducts(val plans: List<BillingProduct>) {
    val cheapestPlan: BillingProduct? get() = plans.minByOrNull { it.priceMicros }
    val cheapestPlanWithFreeTrial: BillingProduct? get() = plans.filter { it.trialPeriod != null }.minByOrNull { it.priceMicros }
}

/** A store purchase's receipt, as the site's API takes it. */
class ReceiptData(val sku: String, val purchaseToken: String, val isPending: Boolean = false) {
    internal constructor(purchase: AppStore.Purchase) : this(purchase.sku, purchase.purchaseToken, purchase.isPending)
}
