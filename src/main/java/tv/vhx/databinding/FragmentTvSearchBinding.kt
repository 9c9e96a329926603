/*
 * Inflates the TV search layout and holds its three views; only `inflate` can create an instance.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import tv.vhx.R
import tv.vhx.tv.home.search.TvSearchBar
import tv.vhx.tv.home.search.TvSearchFrame

/** The views of layout fragment_tv_search, as view binding would give them. */
class FragmentTvSearchBinding private constructor(
    val root: View,
    val resultsContainer: ViewGroup,
    val searchBar: TvSearchBar,
    val searchFrame: TvSearchFrame,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentTvSearchBinding {
            // With no parent, the root's own layout_ attributes are not applied until it is added
            // to a container.
            val root = inflater.inflate(R.layout.fragment_tv_search, null, false)
            // `requireViewById` throws IllegalArgumentException when an id is missing from the
            // layout.
            return FragmentTvSearchBinding(
                root,
                ViewCompat.requireViewById(root, R.id.results_container),
                ViewCompat.requireViewById(root, R.id.search_bar),
                ViewCompat.requireViewById(root, R.id.search_frame),
            )
        }
    }
}
