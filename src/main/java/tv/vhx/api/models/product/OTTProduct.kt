package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.Item
import java.util.Date

class OTTProduct : Item() {
    @SerializedName("productType") internal var productType: ProductType? = null
    @SerializedName("isPreorder") internal var preorder: Boolean = false
    @SerializedName("releaseDate") internal var release: Date? = null
    var itemsCount: Int = 0
    var trailerVideoId: Long? = null
    var purchaseOptions: List<PurchaseOption> = emptyList()
}

/** A way to get a TVOD product: bought or rented, through the store's SKU. */
class PurchaseOption(val sku: String = "", val type: Type = Type.BUY, val price: String? = null) {
    enum class Type { BUY, RENT }
}

class Product(val id: Long = 0)

enum class ProductType { FREE_SUBSCRIPTION, SUBSCRIPTION, TVOD }

val OTTProduct.type: ProductType get() = productType ?: ProductType.SUBSCRIPTION

val OTTProduct.isPreorder: Boolean get() = preorder

val OTTProduct.releaseDate: Date? get() = release

/** What the signed-in customer has of a product: held or not, and how it can be had. */
class ProductAccess(
    val productId: Long = 0,
    val purchased: Boolean = false,
    val isAvailable: Boolean = true,
    val purchaseOptions: List<PurchaseOption> = emptyList(),
)
