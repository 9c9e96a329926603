/*
 * Records the chain of containers an item was opened from (a collection, category, product or live
 * event), each pointing to its own parent, and carries that chain through a Parcel. writeToParcel
 * writes the class's simple name, the id, a featured flag, the optional index and total, and then
 * the parent. CREATOR reads the same fields in the same order and rebuilds the subclass from the
 * name, so the whole chain is written and read recursively. The from factories turn an API item
 * into the matching parent, and closestProductParent walks up the chain.
 */
package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable
import com.vimeo.player.ott.models.Item
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent as LiveEventItem
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.collection.Collection as CollectionItem

/** The collection, product or live event an item was opened from, with its own parent. */
sealed class ContextParent(
    val id: Long,
    val itemIndex: Int?,
    val itemsTotal: Int?,
    val parent: ContextParent?,
) : Parcelable {

    open class Collection(id: Long, itemIndex: Int? = null, itemsTotal: Int? = null, parent: ContextParent? = null) :
        ContextParent(id, itemIndex, itemsTotal, parent) {

        /** A browse category; `featured` for the site's featured row. */
        class Category(id: Long, val featured: Boolean, itemIndex: Int? = null, itemsTotal: Int? = null, parent: ContextParent? = null) :
            Collection(id, itemIndex, itemsTotal, parent)
    }

    class Product(id: Long, itemIndex: Int? = null, itemsTotal: Int? = null, parent: ContextParent? = null) :
        ContextParent(id, itemIndex, itemsTotal, parent)

    class LiveEvent(id: Long, itemIndex: Int? = null, itemsTotal: Int? = null, parent: ContextParent? = null) :
        ContextParent(id, itemIndex, itemsTotal, parent)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The simple name picks the subclass on reading: only "Category", "Product" and
        // "LiveEvent" are matched, and every other name reads back as a plain Collection, so
        // renaming a subclass changes what it comes back as.
        dest.writeString(javaClass.simpleName)
        dest.writeLong(id)
        // Every kind writes this flag so the field order stays fixed; only a featured Category
        // writes 1.
        dest.writeInt(if ((this as? Collection.Category)?.featured == true) 1 else 0)
        // writeValue keeps null distinct from a number, so an unknown index or total reads back as
        // null rather than 0.
        dest.writeValue(itemIndex)
        dest.writeValue(itemsTotal)
        // A null parent is written as a null entry and reads back as null, which ends the
        // recursion.
        dest.writeParcelable(parent, flags)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent> {
            override fun createFromParcel(source: Parcel): ContextParent {
                val kind = source.readString()
                val id = source.readLong()
                val featured = source.readInt() == 1
                // Fields must be read in exactly the order writeToParcel wrote them; this class's
                // loader resolves the boxed Ints and the nested parent.
                val loader = ContextParent::class.java.classLoader
                val index = source.readValue(loader) as Int?
                val total = source.readValue(loader) as Int?
                val parent = source.readParcelable<ContextParent>(loader)
                return when (kind) {
                    "Category" -> Collection.Category(id, featured, index, total, parent)
                    "Product" -> Product(id, index, total, parent)
                    "LiveEvent" -> LiveEvent(id, index, total, parent)
                    else -> Collection(id, index, total, parent)
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<ContextParent>(size)
        }

        /** The parent that `item` is for the items inside it; null for an item that holds none. */
        fun from(item: Item, parent: ContextParent? = null): ContextParent? = when (item) {
            is CollectionItem -> if (item.type == CollectionType.CATEGORY) {
                // Only a category keeps the featured flag; every other collection type becomes a
                // plain Collection without it.
                Collection.Category(item.id, item.isFeatured, parent = parent)
            } else {
                Collection(item.id, parent = parent)
            }
            is OTTProduct -> Product(item.id, parent = parent)
            is LiveEventItem -> LiveEvent(item.id, parent = parent)
            else -> null
        }

        /**
         * The item's own parent becomes the new parent's parent, so each step down into a
         * container adds one level to the chain.
         */
        fun from(itemContext: ItemContext<*>): ContextParent? = from(itemContext.item, itemContext.parent)
    }
}

/** The nearest product up the chain of parents, this one included. */
val ContextParent.closestProductParent: ContextParent.Product?
    get() = this as? ContextParent.Product ?: parent?.closestProductParent
