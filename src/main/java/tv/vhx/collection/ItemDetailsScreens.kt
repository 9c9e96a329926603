package tv.vhx.collection

import android.os.Bundle
import android.view.View
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ItemContext

/** The details of a collection, a series (by season) or a product, with its items. */
class CollectionDetailsFragment : ItemDetailsFragment<Collection>() {
    override val screen get() = Screen.COLLECTION_DETAIL

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.itemContentView.bind(viewLifecycleOwner, model.rows, model.items, model::onItemsListAction)
    }
}

/** The details of a video, with Start watching and the comment box. */
class VideoDetailsFragment : ItemDetailsFragment<OttVideo>() {
    override val screen get() = Screen.VIDEO_MOBILE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.itemContentView.bind(viewLifecycleOwner, model.rows, model.items, model::onItemsListAction)
    }
}

/** The details screen of the item; a category shows as a grid of its items, without details. */
fun detailsFragmentFor(itemContext: ItemContext<*>, videoId: Long? = null): ItemDetailsFragment<*> =
    (if (itemContext.item is OttVideo) VideoDetailsFragment() else CollectionDetailsFragment()).apply {
        arguments = Bundle().apply {
            FragmentBundleHelper.putItemContext(this, ItemDetailsFragment.ITEM_ID_EXTRA, itemContext)
            putBoolean(ItemDetailsFragment.FORCE_HIDE_DETAILS_EXTRA, (itemContext.item as? Collection)?.type == CollectionType.CATEGORY)
            videoId?.let { putLong(ItemDetailsFragment.VIDEO_ID_EXTRA, it) }
        }
    }
