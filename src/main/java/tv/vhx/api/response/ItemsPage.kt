/*
 * One page of API items with its pagination; a products page carries only its items.
 */
package tv.vhx.api.response

import tv.vhx.api.models.product.OTTProduct

class ItemsPage<T>(
    val items: List<T> = emptyList(),
    val pagination: Pagination = Pagination(),
) {
    class Pagination(val page: Int = 1, val perPage: Int = 0, val count: Int = 0, val hasNextPage: Boolean = false)
}

class ProductsPage(val items: List<OTTProduct> = emptyList())
