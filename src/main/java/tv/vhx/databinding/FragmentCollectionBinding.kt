/*
 * Holds the views of the collection screen's layout, looked up by id in a view that is already
 * inflated.
 */
package tv.vhx.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import tv.vhx.R
import tv.vhx.ui.item.listing.ItemsListView

/** The views of layout fragment_collection. */
class FragmentCollectionBinding(
    val root: View,
    val collectionThumb: ImageView,
    val collapsedTitle: TextView,
    val collectionToolbar: Toolbar,
    val collectionAppBarLayout: AppBarLayout,
    val collectionInfoTrailer: View,
    val itemContentView: ItemsListView,
) {
    companion object {
        /**
         * Every id must be present in the given view; a missing one makes `!!` throw when binding,
         * not later on use.
         */
        fun bind(view: View) = FragmentCollectionBinding(
            view, view.findViewById(R.id.collection_thumb)!!, view.findViewById(R.id.collapsed_title)!!, view.findViewById(R.id.collection_toolbar)!!,
            view.findViewById(R.id.collection_app_bar_layout)!!, view.findViewById(R.id.collection_info_trailer)!!, view.findViewById(R.id.item_content_view)!!,
        )
    }
}
