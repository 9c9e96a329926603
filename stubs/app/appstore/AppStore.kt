/*
 * Stand-in for the device's app store and its billing service (not part of the app). It lists
 * the subscription plans of the site's main product (the API server replacement's product 310)
 * and the TVOD products' SKUs (320, 330) with their prices, and answers every purchase unpaid: the buyer cancels. Only test code sets
 * [paid], after which a purchase is answered with a receipt that the store then holds.
 */
package appstore

import java.util.UUID

object AppStore {

    /** A plan as the store sells it: period and free trial as ISO-8601 periods. */
    class Product(val sku: String, val price: String, val priceMicros: Long, val period: String, val freeTrialPeriod: String?)

    class Purchase(val sku: String, val purchaseToken: String, val isPending: Boolean = false)

    private val catalogue = listOf(
        Product("valley_plus_monthly", "$5.99", 5_990_000, "P1M", "P7D"),
        Product("valley_plus_yearly", "$59.99", 59_990_000, "P1Y", null),
        Product("long_road_buy", "$12.99", 12_990_000, "", null),
        Product("long_road_rent", "$3.99", 3_990_000, "", null),
        Product("harbor_s3_buy", "$19.99", 19_990_000, "", null),
    )

    private val held = mutableListOf<Purchase>()

    /** For tests only: the buyer pays. */
    var paid = false

    fun products(skus: List<String>): List<Product> = catalogue.filter { it.sku in skus }

    /** The receipt, or null when the purchase was cancelled (always, unless a test set [paid]). */
    @Synchronized
    fun purchase(sku: String): Purchase? =
        if (!paid || catalogue.none { it.sku == sku }) null else Purchase(sku, UUID.randomUUID().toString()).also { held += it }

    /** What this store account has bought. */
    @Synchronized
    fun purchases(): List<Purchase> = held.toList()

    /** For tests: a store account that has bought nothing and pays for nothing. */
    @Synchronized
    fun reset() {
        held.clear()
        paid = false
    }
}
