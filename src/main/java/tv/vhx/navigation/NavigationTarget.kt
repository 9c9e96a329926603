package tv.vhx.navigation

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.ui.item.ItemContext

/** Where opening something leads; the home activity of the device shows it. */
sealed class NavigationTarget {

    /** The details screen of an item, opened from [screen]. */
    class ItemDetails(val itemContext: ItemContext<*>, val screen: Screen) : NavigationTarget()

    /** The gate a viewer without access meets, from [screen]. */
    class Gate(val gateAction: GateAction, val screen: Screen) : NavigationTarget()

    /** Signing in; the screen below comes back after. */
    object SignIn : NavigationTarget()

    /** Playing a video. */
    class Player(val itemContext: ItemContext<*>) : NavigationTarget()
}
