package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import appstore.AppStore
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.ReceiptAssociationBody
import tv.vhx.billing.BillingViewModel
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.subscription.stepviews.ActivationCodeStepFragment
import tv.vhx.ui.subscription.stepviews.CredentialsStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.resetpassword.TVResetPasswordStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import java.io.Serializable

/**
 * A gate before what the viewer cannot have yet. It shows one step at a time, goes on to the
 * step that a step's event ("GateFragment.*") asks for, and closes once the viewer has signed in
 * through it. It is shown on the back stack, and Back goes through its steps first.
 */
abstract class GateFragment : Fragment() {

    private val signedInAtStart = VHXApplication.preferences.isLoggedIn
    private val billingViewModel: BillingViewModel by activityViewModels()
    private var closed = false
    private var boughtProductId = Branded.productId

    /** The screens behind the gate, with how each took the focus: while it shows they take none, so the D-pad stays in it. */
    private var behind = emptyMap<ViewGroup, Int>()

    private val step get() = childFragmentManager.findFragmentById(R.id.gate_container) as? StepFragment

    protected abstract fun firstStep(): StepFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentFragmentManager.beginTransaction().setPrimaryNavigationFragment(this).commit()
    }

    override fun onDestroy() {
        // Popping the gate leaves it the primary navigation fragment, and the next Back would ask its gone child manager.
        if (isRemoving && parentFragmentManager.primaryNavigationFragment == this) {
            parentFragmentManager.beginTransaction().setPrimaryNavigationFragment(null).commitAllowingStateLoss()
        }
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            id = R.id.gate_container
            // Takes the touches meant for the screen below, never the focus.
            isClickable = true
            isFocusable = false
            setBackgroundResource(R.color.gate_background)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) childFragmentManager.beginTransaction().replace(R.id.gate_container, firstStep()).commit()
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, result -> onStepEvent(result) }
        AccessApiClient.authenticatedLiveData.observe(viewLifecycleOwner) { signedIn ->
            if (signedIn && !signedInAtStart) sendReceiptAndClose()
        }
    }

    override fun onStart() {
        super.onStart()
        val gate = requireView()
        behind = (gate.parent as? ViewGroup)?.children.orEmpty().filterIsInstance<ViewGroup>().filter { it != gate }.associateWith { it.descendantFocusability }
        behind.keys.forEach {
            it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            it.findFocus()?.clearFocus()
        }
    }

    override fun onStop() {
        behind.forEach { (screen, focusability) -> screen.descendantFocusability = focusability }
        super.onStop()
    }

    private fun onStepEvent(result: Bundle) {
        when (result.getString(STEP_EVENT)) {
            "GateFragment.signUpRequested" -> showStep(CredentialsStepFragment.newInstance(signUp = true))
            "GateFragment.signInRequested" -> showStep(signInStep())
            "GateFragment.emailSignInRequested" -> showStep(CredentialsStepFragment.newInstance(signUp = false))
            "GateFragment.resetPasswordRequested" -> showStep(TVResetPasswordStepFragment())
            "GateFragment.browseRequested" -> {
                VHXApplication.preferences.isBrowsingEnabled = true
                close()
            }
            // Once signed in the gate closes by itself.
            "GateFragment.restoreRequested" -> if (!VHXApplication.preferences.isLoggedIn) (step as? RestoreStepFragment)?.restore()
            "GateFragment.skuPurchaseRequested" -> purchase(result.getSerializable("SubscriptionGateFragment.buyInfo") as BuyInfo)
            "GateFragment.closeAndNavigateToItem" -> {
                val navigation = activity as? NavigationController
                val screen = arguments?.getSerializable(TvodGateFragment.SCREEN) as? Screen ?: Screen.NONE
                close()
                Single.fromCallable { FragmentBundleHelper.getTypedItemContext(result, "GateFragment.navigateToItem", BrandInteractor.siteApiClient)!! }
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ navigation?.navigateTo(ItemRouter(screen).getTargetFor(it)) }, AnalyticsClient::logException)
            }
        }
    }

    /** A cancelled or failed purchase is told on the step; a paid one is kept to send once the viewer is signed in. */
    private fun purchase(buyInfo: BuyInfo) {
        val receipt = try {
            billingViewModel.purchase(buyInfo.sku)
        } catch (e: AppStore.Failure) {
            return step?.setDescription(getString(R.string.purchase_failed, e.code)) ?: Unit
        } ?: return step?.setDescription(getString(R.string.purchase_cancelled)) ?: Unit
        VHXApplication.preferences.unsentReceiptData = receipt
        boughtProductId = buyInfo.productId
        if (VHXApplication.preferences.isLoggedIn) sendReceiptAndClose() else showStep(CredentialsStepFragment.newInstance(signUp = true))
    }

    /** Sends a kept receipt for the signed-in customer, then loads what they hold, as the server says, for the screens below. */
    private fun sendReceiptAndClose() {
        val receipt = VHXApplication.preferences.unsentReceiptData
        (receipt?.let { RestClient.apiServices.associatePurchase(ReceiptAssociationBody(boughtProductId, it, null, null).toRequestBody()) } ?: Completable.complete())
            .doOnComplete { if (receipt != null) VHXApplication.preferences.unsentReceiptData = null }
            .andThen(AccessApiClient.updateUserPermissions())
            .subscribe({}, AnalyticsClient::logException)
        close()
    }

    private fun showStep(step: StepFragment) =
        childFragmentManager.beginTransaction().replace(R.id.gate_container, step).addToBackStack(null).commit()

    private fun close() {
        if (closed) return
        closed = true
        // Its steps first, else popping the gate would only pop its last step.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        parentFragmentManager.popBackStack()
    }

    /** What a purchase buys: the site's product and the store's SKU. */
    data class BuyInfo(val productId: Long, val sku: String) : Serializable

    companion object {
        const val STEP_EVENT = "GateFragment.stepEvent"

        /** Sign-in starts with the activation code on TV, with e-mail and password elsewhere. */
        fun signInStep(): StepFragment = if (Device.isTv) ActivationCodeStepFragment() else CredentialsStepFragment.newInstance(signUp = false)
    }
}
