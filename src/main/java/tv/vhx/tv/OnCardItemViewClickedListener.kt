package tv.vhx.tv

import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.ui.item.ItemContext

/** Opens the item of a clicked card (or the parent of a View all card) through the router. */
interface OnCardItemViewClickedListener : OnItemViewClickedListener {

    fun getNavigationController(): NavigationController?

    fun getItemRouter(): ItemRouter

    fun sendItemSelectedAnalytics(cardItem: CardItem.Item, indexOnRow: Int?) {}

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val itemContext = when (item) {
            is CardItem.Item -> item.itemContext.also {
                val adapter = (row as? ListRow)?.adapter
                sendItemSelectedAnalytics(item, adapter?.let { a -> (0 until a.size()).firstOrNull { a.get(it) == item } })
            }
            is CardItem.ViewAll.Parent -> ItemContext(item.parent)
            else -> return
        }
        getNavigationController()?.navigateTo(getItemRouter().getTargetFor(itemContext))
    }
}
