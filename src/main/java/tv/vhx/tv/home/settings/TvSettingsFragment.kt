/*
 * Hosts the settings grid in a child fragment container and reports its view to the browse host.
 * It refreshes the user's permissions each time the authenticated state changes. It restores a
 * store purchase by finding that customer and signing them in. RxJava work is held in one
 * CompositeDisposable, cleared when the view is destroyed.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.leanback.app.BrowseSupportFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel

/** The Settings place of the TV home: the main settings grid, and the restore of the store's purchase. */
class TvSettingsFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    private val disposables = CompositeDisposable()
    private val billingViewModel: BillingViewModel by activityViewModels()
    private val authViewModel: AuthViewModel by activityViewModels()

    override fun getMainFragmentAdapter() = mainFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added only on first creation; after a restore the child fragment manager brings the grid
        // back itself, and a second add would stack another grid.
        if (savedInstanceState == null) childFragmentManager.commit { add(R.id.tv_settings_content, TvSettingsGridFragment()) }
    }

    /**
     * The container carries R.id.tv_settings_content so the add in onCreate can find it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.tv_settings_content }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tells the hosting BrowseSupportFragment that this main fragment's view now exists.
        mainFragmentAdapter.fragmentHost.notifyViewCreated(mainFragmentAdapter)
        // The subscription rows follow the access the server reports for whoever is signed in now.
        AccessApiClient.authenticatedLiveData.observe(viewLifecycleOwner) {
            // Both callbacks ignore the outcome, errors included; the subscription ends with the
            // view through disposables.
            AccessApiClient.updateUserPermissions().subscribe({}, {}).addTo(disposables)
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /** Signs in the customer the store's receipt belongs to; with none, the gate's sign-up follows. */
    fun restorePurchase() {
        // Opens the auth gate at its sign-up step, both when there is no receipt and when finding
        // the customer fails.
        val signUp = { (activity as? TvHomeActivity)?.navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP)) }
        val receipt = billingViewModel.storeReceipt
        if (receipt == null) {
            signUp()
            return
        }
        authViewModel.findCustomer(receipt)
            .subscribe({ authViewModel.signCustomerIn(it) }, { signUp() })
            .addTo(disposables)
    }
}
