package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

/** An [ArrayObjectAdapter] whose items are all of type [T]. */
open class TypedArrayAdapter<T : Any> : ArrayObjectAdapter {

    constructor(presenter: Presenter) : super(presenter)

    constructor(presenterSelector: PresenterSelector) : super(presenterSelector)

    val items: List<T> get() = unmodifiableList()
}
