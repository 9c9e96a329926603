/*
 * Holds one row's cards, and setItems swaps in a new list by diffing with CardItemDiffCallback.
 */
package tv.vhx.tv.adapter

import tv.vhx.tv.presenter.CardPresenter

/** The cards of one row. */
class ItemsRowAdapter(presenter: CardPresenter) : TypedArrayAdapter<CardPresenter.CardItem>(presenter) {

    fun setItems(items: List<CardPresenter.CardItem>) = setItems(items, CardItemDiffCallback)
}
