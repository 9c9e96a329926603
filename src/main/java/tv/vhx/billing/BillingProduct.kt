package tv.vhx.billing

import appstore.AppStore
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A product of the app store; `id` is the store's product id. A subscription plan also has its
 * price, its free trial in days and its billing period as text.
 */
class BillingProduct(
    val id: String?,
    val price: String = "",
    internal val priceMicros: Long = 0,
    val trialPeriod: Int? = null,
    val durationText: String? = null,
) {
    internal constructor(product: AppStore.Product) : this(
        product.sku,
        product.price,
        product.priceMicros,
        product.freeTrialPeriod?.removeSurrounding("P", "D")?.toIntOrNull(),
        when (product.period) {
            "P1M" -> VHXApplication.getString(R.string.billing_duration_month)
            "P1Y" -> VHXApplication.getString(R.string.billing_duration_year)
            else -> null
        },
    )
}
