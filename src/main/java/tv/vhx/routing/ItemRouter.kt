package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext

/** Decides where an item opened on [screen] leads. */
class ItemRouter(private val screen: Screen) {

    fun getTargetFor(itemContext: ItemContext<*>): NavigationTarget = NavigationTarget.ItemDetails(itemContext, screen)
}
