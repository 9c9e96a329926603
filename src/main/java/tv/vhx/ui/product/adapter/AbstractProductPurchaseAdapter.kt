/*
 * Binds each section of the purchase list to the one row layout the subclass gives, with a title,
 * an optional subtitle and a click that sends one Action. Options become pre-order, rent or buy
 * rows, priced by the store when it sells the SKU; the more options row and item rows have no
 * subtitle. SectionDiff matches options by SKU and items by id, so a re-emitted list keeps
 * existing rows in place.
 */
package tv.vhx.ui.product.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.product.PurchaseOption
import tv.vhx.api.models.product.isPreorder
import tv.vhx.billing.BillingProduct
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.ProductPurchaseViewModel.Section

/** The purchase list: an option buys or rents, the more options button shows the rest, an item opens. */
abstract class AbstractProductPurchaseAdapter(
    @LayoutRes private val rowLayout: Int,
    private val onAction: (Action) -> Unit,
) : ListAdapter<Section, AbstractProductPurchaseAdapter.RowHolder>(SectionDiff) {

    sealed class Action {
        /**
         * Carries what a purchase needs: the product's id, the store's product if there is one,
         * and whether it is a pre-order.
         */
        sealed class PurchaseOptionPressed(val productId: Long, val inApp: BillingProduct?, val isPreOrder: Boolean) : Action() {
            class Buy(productId: Long, inApp: BillingProduct?, isPreOrder: Boolean) : PurchaseOptionPressed(productId, inApp, isPreOrder)
            class Rent(productId: Long, inApp: BillingProduct?, isPreOrder: Boolean) : PurchaseOptionPressed(productId, inApp, isPreOrder)
        }

        class OptionSelected(val itemContext: ItemContext<*>) : Action()

        object ShowMoreOptions : Action()
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The row layout must contain both ids, or creating the holder throws.
         */
        val title: TextView = view.findViewById<TextView>(R.id.product_purchase_title)!!
        val subtitle: TextView = view.findViewById<TextView>(R.id.product_purchase_subtitle)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(rowLayout, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val context = holder.itemView.context
        val (title, subtitle, action) = when (val section = getItem(position)) {
            is Section.Option -> {
                val product = section.product
                // The store's price, else the site's.
                val price = section.inApp?.price ?: section.option.price.orEmpty()
                // Pre-order is checked first, so a pre-order product shows the pre-order label and
                // sends Buy even when the option is a rental.
                when {
                    product.isPreorder -> Triple(context.getString(R.string.product_purchase_preorder, price), product.title,
                        Action.PurchaseOptionPressed.Buy(product.id, section.inApp, true))
                    section.option.type == PurchaseOption.Type.RENT -> Triple(context.getString(R.string.product_purchase_rent, price), product.title,
                        Action.PurchaseOptionPressed.Rent(product.id, section.inApp, false))
                    else -> Triple(context.getString(R.string.product_purchase_buy, price), product.title,
                        Action.PurchaseOptionPressed.Buy(product.id, section.inApp, false))
                }
            }
            Section.MoreOptions -> Triple(context.getString(R.string.product_purchase_more_options), null, Action.ShowMoreOptions)
            is Section.ProductItem -> Triple(section.itemContext.item.title.orEmpty(), null, Action.OptionSelected(section.itemContext))
        }
        holder.title.text = title
        // Setting the subtitle and its visibility on every bind clears a subtitle left over by a
        // recycled option row.
        holder.subtitle.text = subtitle
        holder.subtitle.visibility = if (subtitle == null) View.GONE else View.VISIBLE
        // The listener is replaced on every bind, so a recycled row sends its new section's
        // action.
        holder.itemView.setOnClickListener { onAction(action) }
    }

    private object SectionDiff : DiffUtil.ItemCallback<Section>() {
        /**
         * Options and item rows are new objects on each load, so they are matched by SKU and by
         * id; MoreOptions is a single object and matches itself by identity.
         */
        override fun areItemsTheSame(oldItem: Section, newItem: Section) = when {
            // Two options with the same SKU count as the same row, even when they come from
            // different products.
            oldItem is Section.Option && newItem is Section.Option -> oldItem.option.sku == newItem.option.sku
            oldItem is Section.ProductItem && newItem is Section.ProductItem -> oldItem.itemContext.item.id == newItem.itemContext.item.id
            else -> oldItem === newItem
        }

        /**
         * Contents count as equal whenever the items match, so a new price or title under the same
         * SKU or id does not rebind the row.
         */
        override fun areContentsTheSame(oldItem: Section, newItem: Section) = areItemsTheSame(oldItem, newItem)
    }
}
