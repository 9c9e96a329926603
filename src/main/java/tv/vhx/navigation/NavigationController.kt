package tv.vhx.navigation

/** What a home screen offers its content: opening a target on its back stack. */
interface NavigationController {
    fun navigateTo(navigationTarget: NavigationTarget)
}
