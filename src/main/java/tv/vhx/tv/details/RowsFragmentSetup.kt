/*
 * Configures a RowsSupportFragment's grid to prefetch five items and align to the window's high
 * edge; other fragments throw.
 */
package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.BaseGridView

internal class RowsFragmentSetup(private val fragment: Fragment) {

    fun setUp() = with((fragment as RowsSupportFragment).verticalGridView) {
        setInitialPrefetchItemCount(5)
        windowAlignment = BaseGridView.WINDOW_ALIGN_HIGH_EDGE
    }
}
