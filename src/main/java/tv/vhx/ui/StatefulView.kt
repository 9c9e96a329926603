package tv.vhx.ui

/** A view drawn wholly from a state. */
interface StatefulView<S> {
    fun render(state: S)
}
