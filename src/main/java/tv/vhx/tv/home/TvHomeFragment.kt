/*
 * Sets up the home browse screen. It adds one PageRow for each Place, using the place's ordinal as
 * the header id. It also registers a factory that maps that id back to the fragment to show when
 * the row is selected. The headers start hidden, and the title is the app name.
 */
package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import tv.vhx.R
import tv.vhx.tv.home.explore.TvBrowseRowsFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment

/** The home's places (Browse, Library, Search, Settings) as headers; the headers fold away while a place has focus. */
class TvHomeFragment : BrowseSupportFragment() {

    /**
     * Declaration order is the header order, and each place's ordinal is its row's header id.
     */
    private enum class Place(val title: Int) { BROWSE(R.string.tv_home_browse), LIBRARY(R.string.tv_home_library), SEARCH(R.string.tv_home_search), SETTINGS(R.string.tv_home_settings) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        headersState = HEADERS_HIDDEN
        mainFragmentRegistry.registerFragment(PageRow::class.java, object : FragmentFactory<Fragment>() {
            // Reads the header id back as an index into Place.values(). This matches because the
            // rows below use the ordinal as their id, so id 2, for example, opens
            // TvSearchFragment.
            override fun createFragment(row: Any?): Fragment = when (Place.values()[(row as PageRow).headerItem.id.toInt()]) {
                Place.BROWSE -> TvBrowseRowsFragment()
                Place.LIBRARY -> TvLibraryFragment()
                Place.SEARCH -> TvSearchFragment()
                Place.SETTINGS -> TvSettingsFragment()
            }
        })
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            Place.values().forEach { add(PageRow(HeaderItem(it.ordinal.toLong(), getString(it.title)))) }
        }
    }
}
