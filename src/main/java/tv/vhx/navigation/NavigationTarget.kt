package tv.vhx.navigation

import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ItemContext

/** Where opening something leads; the home activity of the device shows it. */
sealed class NavigationTarget {

    /** The details screen of an item, opened from [screen]. */
    class ItemDetails(val itemContext: ItemContext<*>, val screen: Screen) : NavigationTarget()
}
