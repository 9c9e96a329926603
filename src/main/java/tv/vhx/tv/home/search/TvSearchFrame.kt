package tv.vhx.tv.home.search

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The frame of the search results; they are dimmed while focus is on the search bar. */
class TvSearchFrame(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun setFocusSearchBar(focusSearchBar: Boolean) {
        alpha = if (focusSearchBar) DIMMED_ALPHA else 1f
    }

    private companion object {
        const val DIMMED_ALPHA = 0.5f
    }
}
