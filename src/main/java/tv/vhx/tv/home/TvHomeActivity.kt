package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import tv.vhx.R
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.access.RoadblockGateFragment

/** The TV start. */
class TvHomeActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrandInteractor.loadSiteConfiguration()
        setContentView(R.layout.activity_tv_home)
        if (savedInstanceState == null) RoadblockGateFragment.showWelcomeGate(supportFragmentManager, R.id.home_container)
    }
}
