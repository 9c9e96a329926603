package tv.vhx.ui.access

import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

/** The gate before locked content; while browsing is off, the welcome gate at start. */
class RoadblockGateFragment : GateFragment() {

    override fun firstStep(): StepFragment = StartStepFragment()

    companion object {
        /** The welcome gate at start, when the brand has one, nobody is signed in and browsing is off. */
        fun welcomeGate(): RoadblockGateFragment? = VHXApplication.preferences.run {
            RoadblockGateFragment().takeUnless { Branded.disableWelcomeGate || isLoggedIn || isBrowsingEnabled }
        }
    }
}
