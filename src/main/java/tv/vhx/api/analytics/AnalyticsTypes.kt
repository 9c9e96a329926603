package tv.vhx.api.analytics

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ContextParent
import tv.vhx.api.models.collection.Collection as CollectionItem

/**
 * The app's screens: `segmentValue` names them to the third-party integrations, `vxValue` to
 * BigPicture. A screen with no segment value is reported to BigPicture alone.
 */
enum class Screen(val segmentValue: String?, val vxValue: String?) {
    NONE(null, null),
    ACCOUNT_CREATION("Account Creation", "account_creation"),
    BROWSE("Browse", "browse"),
    COLLECTION_DETAIL("Collection", "collection"),
    VIDEO_MOBILE("Video", "video"),
    VIDEO_TV_DETAIL("Video", "video"),
    SEARCH("Search", "search"),
    METADATA_SEARCH(null, "metadata_search"),
    SETTINGS("Settings", "settings"),
    WELCOME_GATE("Welcome", "welcome_gate"),
    ROADBLOCK("Roadblock", "roadblock"),
    UNAVAILABLE_GEOBLOCKED(null, "unavailable_geoblocked"),
}

enum class PlatformEventType(val value: String) {
    SCREEN("screen"),
    ACCOUNT_CREATED("account_created"),
    REGISTRATION_COMPLETED("registration_completed"),
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view"),
    SUBSCRIBE_TAPPED("subscribe_tapped"),
    PURCHASE_SELECTED("purchase_selected"),
    SEARCH("search"),
    SEARCH_ITEM_SELECTED("search_item_selected"),
    SIGN_IN("sign_in");

    /** The screen an event of this type always belongs to, whatever screen sent it; null if none. */
    fun fixedScreen(isLoggedIn: Boolean): Screen? = when (this) {
        ACCOUNT_CREATED, REGISTRATION_COMPLETED, COMMUNICATIONS_CONFIRMATION_VIEW -> Screen.ACCOUNT_CREATION
        SEARCH, SEARCH_ITEM_SELECTED -> Screen.SEARCH
        // A viewer who is not signed in can only pick a purchase at the roadblock.
        PURCHASE_SELECTED -> Screen.ROADBLOCK.takeUnless { isLoggedIn }
        else -> null
    }
}

enum class AnalyticsItemType {
    Video, File, Collection, Product;

    companion object {
        /** Null for items that analytics has no type for. */
        fun from(item: Item): AnalyticsItemType? = when (item) {
            is OttVideo -> Video
            is CollectionItem -> Collection
            is OTTProduct -> Product
            else -> null
        }
    }
}

data class ScreenEvent(val screen: Screen, val itemId: Long?, val itemType: AnalyticsItemType?, val contextParent: ContextParent?)

data class VideoDetailIdSet(val videoId: Long?, val contextParent: ContextParent?)
