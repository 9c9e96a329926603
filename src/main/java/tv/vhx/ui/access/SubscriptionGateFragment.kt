package tv.vhx.ui.access

import tv.vhx.ui.subscription.stepviews.PlansStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** The gate to subscribe to the site's main product. */
class SubscriptionGateFragment : GateFragment() {
    override fun firstStep(): StepFragment = PlansStepFragment()
}
