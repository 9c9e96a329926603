package tv.vhx.tv.home.search

import androidx.fragment.app.findFragment
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

/** Shows the search bar while the first row of results (or none) is selected, and hides it below. */
class TvSearchOnRowSelectedListener : OnItemViewSelectedListener {

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val fragment = rowViewHolder?.view?.findFragment<TvSearchFragment>() ?: return
        fragment.setSearchBarVisible(fragment.selectedPosition <= 0)
    }
}
