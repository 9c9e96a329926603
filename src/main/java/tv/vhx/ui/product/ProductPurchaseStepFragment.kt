package tv.vhx.ui.product

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.billing.BillingViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device

/** The TVOD gate's step: the purchase options and items of the products, as [PurchaseProductController] lists them. */
class ProductPurchaseStepFragment : StepFragment(), PurchaseProductController.Provider {

    override val billingViewModel: BillingViewModel by activityViewModels()
    override val productPurchaseViewModel: ProductPurchaseViewModel by viewModels()

    private val controller = PurchaseProductController(this)

    override fun createContentView(container: ViewGroup) {
        setTitle(getString(R.string.product_purchase_title))
        container.addView(RecyclerView(container.context).apply {
            id = R.id.product_purchase_list
            layoutManager = LinearLayoutManager(context)
            // With a size while empty it takes the D-pad's focus, and hands it to its first option once they come.
            minimumHeight = 1
            adapter = if (Device.isTv) controller.tvAdapter else controller.adapter
        })
        controller.observeAdapterOnScope(viewLifecycleOwner.lifecycleScope)
    }

    override fun showMoreOptions() = productPurchaseViewModel.showMoreOptions()

    /** The controller's step events go to the gate. */
    override fun onResult(key: String, bundle: Bundle) = parentFragmentManager.setFragmentResult(key, bundle)
}
