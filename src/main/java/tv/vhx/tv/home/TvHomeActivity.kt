package tv.vhx.tv.home

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import tv.vhx.R
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.access.RoadblockGateFragment

/** The TV start: the home with its places, and the screens opened from it on the back stack. */
class TvHomeActivity : FragmentActivity(), NavigationController {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrandInteractor.loadSiteConfiguration()
        setContentView(R.layout.activity_tv_home)
        if (savedInstanceState == null) {
            supportFragmentManager.commit { replace(R.id.tv_home_content, TvHomeFragment()) }
            RoadblockGateFragment.welcomeGate()?.let(::navigateToFragment)
        }
    }

    private val currentFragment: Fragment? get() = supportFragmentManager.findFragmentById(R.id.tv_home_content)

    /**
     * Opens [fragment] over the current screen, which is hidden (not destroyed) until Back shows it
     * again. Back goes through its own back stack first; popped, it hands that role back.
     */
    fun navigateToFragment(fragment: Fragment) {
        supportFragmentManager.commit {
            currentFragment?.let(::hide)
            add(R.id.tv_home_content, fragment)
            setPrimaryNavigationFragment(fragment)
            addToBackStack(null)
        }
    }

    override fun navigateTo(navigationTarget: NavigationTarget) {
        when (navigationTarget) {
            is NavigationTarget.Player -> navigationTarget.itemContext.let { navigateToFragment(TvPlaybackFragment(it.item.id, it.parent)) }
            is NavigationTarget.ItemDetails -> navigateToFragment(TvItemDetailsFragment.newInstance(navigationTarget.itemContext))
            else -> Unit
        }
    }

    /** The player shown sees keys first, and the gamepad's triggers. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (currentFragment as? TvPlaybackFragment)?.dispatchKeyEvent(event) == true || super.dispatchKeyEvent(event)

    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        (currentFragment as? TvPlaybackFragment)?.onGenericMotionEvent(event) == true || super.onGenericMotionEvent(event)

    /** D-pad keys go to the search place first while it holds focus. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val home = currentFragment as? TvHomeFragment
        val search = (home?.mainFragment as? TvSearchFragment)?.takeIf { it.view?.hasFocus() == true }
        return search?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }
}
