package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget

/** Leads a viewer without access to the gate of [GateAction], from [screen]. */
class GateActionRouter(private val screen: Screen) {

    fun getTargetFor(gateAction: GateAction): NavigationTarget = NavigationTarget.Gate(gateAction, screen)
}
