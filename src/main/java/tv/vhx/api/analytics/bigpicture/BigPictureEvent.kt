package tv.vhx.api.analytics.bigpicture

import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ContextParent

/** An event that only BigPicture receives; it is sent with its class name as "event". */
sealed class BigPictureEvent {

    class ErrorOccurred(val type: VxErrorType, val fatal: Boolean) : BigPictureEvent()

    class CollectionItemSelected(
        val featured: Boolean,
        val parentId: Long,
        val collectionType: VxCollectionType?,
        val itemId: Long,
        val index: Int?,
        val total: Int?,
        val itemType: AnalyticsItemType,
        val screen: Screen,
    ) : BigPictureEvent()

    class SettingUpdated(val setting: VxSettingName, val value: Boolean) : BigPictureEvent()
}

enum class VxErrorType { Api, Network, Media }

enum class VxCollectionType {
    Category, Collection, Product;

    companion object {
        /** Null for a parent that is not a collection of items (a live event). */
        fun from(parent: ContextParent): VxCollectionType? = when (parent) {
            is ContextParent.Collection.Category -> Category
            is ContextParent.Collection -> Collection
            is ContextParent.Product -> Product
            is ContextParent.LiveEvent -> null
        }
    }
}

enum class VxSettingName { Notifications }
