package tv.vhx.ui.access

import androidx.core.os.bundleOf
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The TV gate to buy or rent a TVOD item, opened from [Screen]. Its purchase-options step comes with the purchase
 * options issue (#7); until then it starts at sign-in, which a purchase needs.
 */
class TvodGateFragment : GateFragment() {

    override fun firstStep(): StepFragment = signInStep()

    companion object {
        private const val ITEM = "TvodGateFragment.item"
        private const val SCREEN = "TvodGateFragment.screen"

        fun newInstance(itemContext: ItemContext<*>, screen: Screen) = TvodGateFragment().apply {
            arguments = bundleOf(SCREEN to screen).also { FragmentBundleHelper.putItemContext(it, ITEM, itemContext) }
        }
    }
}
