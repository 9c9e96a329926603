/*
 * Draws list rows that zoom a medium amount on focus and cast no card shadows; the second factory
 * also sets a given header presenter.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowHeaderPresenter

/** A row of cards drawn without the cards' shadows. */
class NoShadowListRowPresenter : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false) {

    /**
     * Set in init, so an instance from either factory draws without shadows.
     */
    init {
        shadowEnabled = false
    }

    companion object {
        fun getInstance() = NoShadowListRowPresenter()

        fun getInstance(headerPresenter: RowHeaderPresenter) = NoShadowListRowPresenter().also { it.headerPresenter = headerPresenter }
    }
}
