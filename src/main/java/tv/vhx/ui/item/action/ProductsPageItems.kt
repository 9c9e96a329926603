/*
 * Stateless function object that returns a products page's item list as is, usable directly as a
 * mapper.
 */
package tv.vhx.ui.item.action

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.ProductsPage

/**
 * Map page items.
 */
internal object ProductsPageItems : (ProductsPage) -> List<OTTProduct> {
    override fun invoke(productsPage: ProductsPage): List<OTTProduct> {
        return productsPage.items
    }
}
