package tv.vhx.tv.details.presenter

import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.presenter.NoShadowListRowPresenter

/** The header row with the description and the buttons (clicks go to [fragment]), and card rows below it. */
class ItemDetailsPresenterSelector(fragment: OnActionClickedListener, isCollection: Boolean) : PresenterSelector() {

    private val detailsPresenter = FullWidthDetailsOverviewRowPresenter(ItemDetailsDescriptionPresenter()).apply {
        onActionClickedListener = fragment
        // A collection's rows below show from the start; a video's details take the screen.
        initialState = if (isCollection) FullWidthDetailsOverviewRowPresenter.STATE_HALF else FullWidthDetailsOverviewRowPresenter.STATE_FULL
    }

    private val rowPresenter = NoShadowListRowPresenter.getInstance()

    override fun getPresenter(item: Any?): Presenter = if (item is ItemDetailsOverviewRow) detailsPresenter else rowPresenter

    override fun getPresenters(): Array<Presenter> = arrayOf(detailsPresenter, rowPresenter)
}
