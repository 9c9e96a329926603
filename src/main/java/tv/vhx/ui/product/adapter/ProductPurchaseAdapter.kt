package tv.vhx.ui.product.adapter

import androidx.annotation.LayoutRes
import tv.vhx.R

/** The purchase list on a phone or tablet. */
open class ProductPurchaseAdapter internal constructor(@LayoutRes rowLayout: Int, onAction: (Action) -> Unit) :
    AbstractProductPurchaseAdapter(rowLayout, onAction) {

    constructor(onAction: (Action) -> Unit) : this(R.layout.item_product_purchase, onAction)
}

/** The purchase list on TV: its rows take the D-pad focus. */
class TvProductPurchaseAdapter(onAction: (Action) -> Unit) : ProductPurchaseAdapter(R.layout.item_tv_product_purchase, onAction)
