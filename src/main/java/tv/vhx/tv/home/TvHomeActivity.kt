package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import tv.vhx.R

/** The TV start. */
class TvHomeActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_home)
    }
}
