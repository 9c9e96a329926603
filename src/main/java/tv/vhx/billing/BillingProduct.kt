package tv.vhx.billing

/** A product of the app store; `id` is the store's product id. */
class BillingProduct(val id: String?)
