package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import io.reactivex.disposables.Disposable
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.BillingViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * A step that restores: it looks up the customer that the store's receipt belongs to. A found
 * customer comes back through [AccessApiClient.customerLiveData], so it waits for the step's view.
 */
abstract class RestoreStepFragment : StepFragment() {

    /** The screen the step is on, for analytics. */
    abstract val screen: Screen

    val billingViewModel: BillingViewModel by activityViewModels()

    private var lookup: Disposable? = null

    abstract fun onNoCustomerAssociatedFound()

    abstract fun onCustomerAssociatedFound(customer: CustomerWithOAuth)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AccessApiClient.customerLiveData.observe(viewLifecycleOwner) { customer -> customer?.let(::onCustomerAssociatedFound) }
    }

    /** With no store receipt, or no customer for it, nobody is found. */
    fun restore() {
        val receipt = billingViewModel.storeReceipt ?: return onNoCustomerAssociatedFound()
        showLoading()
        lookup = authViewModel.findCustomer(receipt)
            .doFinally(::hideLoading)
            .subscribe({ AccessApiClient.customerLiveData.value = it }, { onNoCustomerAssociatedFound() })
    }

    override fun onDestroyView() {
        lookup?.dispose()
        super.onDestroyView()
    }
}
