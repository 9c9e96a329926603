/*
 * Lists the store's plans for the brand's product as buttons, rebuilt on each emission of the
 * shared billing LiveData. Choosing a plan posts a purchase request to the gate.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import tv.vhx.R
import tv.vhx.billing.BillingViewModel
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.Branded

/** The plans of the site's main product as the store sells them; choosing one asks the gate to buy it. */
class PlansStepFragment : StepFragment() {

    /**
     * Activity scope, so this is the same BillingViewModel instance the gate uses.
     */
    private val billingViewModel: BillingViewModel by activityViewModels()

    override fun createContentView(container: ViewGroup) {
        setTitle(getString(R.string.plans_title))
        showLoading()
        billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner) { subscriptions ->
            hideLoading()
            // Clears the previous buttons, so a second emission does not add duplicate plans.
            container.removeAllViews()
            // The error shows only when subscriptions or plans is null. An empty list adds no
            // buttons and shows no error.
            subscriptions?.plans?.forEach { plan ->
                container.addAction(View.NO_ID, getString(R.string.plans_plan_button, plan.price, plan.durationText)) {
                    // A plan without an id is sent with an empty sku.
                    val buyInfo = GateFragment.BuyInfo(productId = Branded.productId, sku = plan.id.orEmpty())
                    // Sent directly instead of through sendStepEvent, because the bundle also has
                    // to carry buyInfo.
                    parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT,
                        bundleOf(GateFragment.STEP_EVENT to "GateFragment.skuPurchaseRequested", "SubscriptionGateFragment.buyInfo" to buyInfo))
                }
            } ?: setDescription(getString(R.string.gate_network_error))
            container.requestFocus()
        }
    }
}
