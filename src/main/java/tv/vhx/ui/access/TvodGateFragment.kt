package tv.vhx.ui.access

import tv.vhx.api.analytics.Screen
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.ProductPurchaseStepFragment
import tv.vhx.ui.product.ProductPurchaseViewModel
import tv.vhx.ui.product.PurchaseProductController
import tv.vhx.ui.subscription.stepviews.StepFragment

/** The gate to buy or rent the TVOD products an item is in, on TV and on phones. */
class TvodGateFragment : GateFragment() {

    override fun firstStep(): StepFragment = ProductPurchaseStepFragment().apply { arguments = this@TvodGateFragment.requireArguments() }

    companion object {
        const val ITEM = "TvodGateFragment.item"
        const val SCREEN = "TvodGateFragment.screen"

        /** Fails with [PurchaseProductController.PurchaseNotSupportedException] for an item that cannot be bought. */
        fun newInstance(itemContext: ItemContext<*>, screen: Screen) = TvodGateFragment().apply {
            arguments = PurchaseProductController.createBundleFor(ProductPurchaseViewModel.PRODUCT_IDS, itemContext).also {
                FragmentBundleHelper.putItemContext(it, ITEM, itemContext)
                it.putSerializable(SCREEN, screen)
            }
        }
    }
}
