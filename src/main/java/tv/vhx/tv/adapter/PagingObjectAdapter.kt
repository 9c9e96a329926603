package tv.vhx.tv.adapter

import androidx.leanback.widget.PresenterSelector

/** The rows of a screen whose rows load their items page by page. */
class PagingObjectAdapter<T : Any>(presenterSelector: PresenterSelector) : TypedArrayAdapter<T>(presenterSelector)
