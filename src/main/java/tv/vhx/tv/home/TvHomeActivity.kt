package tv.vhx.tv.home

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import tv.vhx.R
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.search.TvSearchFragment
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

    fun navigateToFragment(fragment: Fragment) {
        supportFragmentManager.commit {
            replace(R.id.tv_home_content, fragment)
            addToBackStack(null)
        }
    }

    override fun navigateTo(navigationTarget: NavigationTarget) {
        when (navigationTarget) {
            is NavigationTarget.ItemDetails -> navigateToFragment(TvItemDetailsFragment.newInstance(navigationTarget.itemContext))
            // The gates and the player come with their own issues; until then nothing opens.
            else -> Unit
        }
    }

    /** D-pad keys go to the search place first while it holds focus. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val home = supportFragmentManager.findFragmentById(R.id.tv_home_content) as? TvHomeFragment
        val search = (home?.mainFragment as? TvSearchFragment)?.takeIf { it.view?.hasFocus() == true }
        return search?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }
}
