package tv.vhx.ui.access

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

/** The gate before locked content; while browsing is off, the welcome gate at start. */
class RoadblockGateFragment : GateFragment() {

    override fun firstStep(): StepFragment = StartStepFragment()

    companion object {
        /** Shows the welcome gate when the brand has one, nobody is signed in and browsing is off. */
        fun showWelcomeGate(fragmentManager: FragmentManager, @IdRes containerId: Int) {
            val preferences = VHXApplication.preferences
            if (Branded.disableWelcomeGate || preferences.isLoggedIn || preferences.isBrowsingEnabled) return
            fragmentManager.beginTransaction().add(containerId, RoadblockGateFragment()).addToBackStack(null).commit()
        }
    }
}
