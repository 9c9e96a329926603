package tv.vhx

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.access.RoadblockGateFragment

/** The phone and tablet start. */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrandInteractor.loadSiteConfiguration()
        setContentView(R.layout.activity_home)
        if (savedInstanceState == null) RoadblockGateFragment.welcomeGate()?.let {
            supportFragmentManager.commit { add(R.id.home_container, it).addToBackStack(null) }
        }
    }
}
