/*
 * Stand-in for the device's app store and its billing service (not part of the app). It answers
 * every purchase unpaid (the buyer cancels); only test code sets [paid]. [failWith] is the QA
 * switch that makes every purchase fail with that store error instead.
 */
package appstore

import java.util.UUID

object AppStore {

    class Purchase(val sku: String, val purchaseToken: String)

    /** A purchase the store refused, with the store's error (e.g. SERVICE_UNAVAILABLE). */
    class Failure(val code: String) : Exception("Purchase failed: $code")

    /** For tests only: the buyer pays. */
    var paid = false

    var failWith: String? = null

    /** The receipt, or null when the buyer cancelled; throws [Failure] while [failWith] is set. */
    fun purchase(sku: String): Purchase? {
        failWith?.let { throw Failure(it) }
        return if (paid) Purchase(sku, UUID.randomUUID().toString()) else null
    }
}
