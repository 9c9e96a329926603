/*
 * Builds the opening step of the sign-up and sign-in flow: it inflates a layout, wires sign-up,
 * browse, restore and sign-in buttons that each send a named step event, and sets texts and
 * visibility from branding flags and device type. createContentView does the setup. onResume then
 * refreshes the browse option and the subscribe label, and billing live data later refreshes the
 * TV description and that label. Results of the inherited customer lookup end in a sign-up or
 * restore step event. On TV, a back-press callback enables browsing once and then hands the press
 * to the activity.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.SubscriptionsBillingProducts
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class StartStepFragment : RestoreStepFragment() {

    private var signUpButton: View? = null
    private var browseButton: View? = null
    private var signInButton: View? = null
    private var restoreButton: View? = null
    private var termsTextView: TextView? = null
    private var contactButton: TextView? = null

    /**
     * Outside a RoadblockGateFragment this is always SETTINGS. Inside one, it is WELCOME_GATE
     * while browsing is still disabled and ROADBLOCK once browsing is enabled.
     */
    override val screen: Screen
        get() = when {
            parentFragment !is RoadblockGateFragment -> Screen.SETTINGS
            !VHXApplication.preferences.isBrowsingEnabled -> Screen.WELCOME_GATE
            else -> Screen.ROADBLOCK
        }

    /**
     * The getter reads the button's real visibility. The setter also rewires D-pad focus so that
     * sign-in and restore either pass through the browse button or skip it. Nothing happens while
     * browseButton is null, for example before createContentView.
     */
    private var isBrowseOptionVisible
        get() = browseButton?.visibility == View.VISIBLE
        set(value) {
            browseButton?.let { button ->
                button.visibility = when (value) {
                    true -> View.VISIBLE
                    // With sign-up disabled the browse button keeps its layout space (INVISIBLE);
                    // otherwise it collapses (GONE).
                    false -> if (Branded.disableSignUp) View.INVISIBLE else View.GONE
                }

                when (value) {
                    true -> {
                        signInButton?.let { signIn ->
                            signIn.nextFocusDownId = button.id
                        }

                        restoreButton?.let { restore ->
                            restore.nextFocusUpId = button.id
                        }
                    }
                    // Sign-in and restore are linked to each other directly, and only when both
                    // buttons exist.
                    false -> {
                        signInButton?.let { signIn ->
                            restoreButton?.let { restore ->
                                restore.nextFocusUpId = signIn.id
                            }
                        }

                        restoreButton?.let { restore ->
                            signInButton?.let { signIn ->
                                signIn.nextFocusDownId = restore.id
                            }
                        }
                    }
                }
            }
        }

    /**
     * The setter changes the view only if it has been inflated. The stored field is reapplied in
     * createContentView, so a value set before inflation still takes effect.
     */
    var isAppVersionVisible = false
        set(value) {
            findViewById<TextView>(R.id.app_version)?.apply {
                visibility = when (value) {
                    true -> View.VISIBLE
                    false -> View.INVISIBLE
                }
            }
            field = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handle the back button event
        activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
    }

    override fun createContentView(container: ViewGroup) {
        // Inflating into the container is what lets the findViewById lookups below find these
        // buttons.
        View.inflate(context, R.layout.subscription_start_layout, container)

        @DrawableRes val logoDrawableId = ThemeManager.getAttributeDrawable(context, R.attr.floatingLogo)
        logoDrawable = context?.let { context -> ContextCompat.getDrawable(context, logoDrawableId) }

        signUpButton = findViewById<View>(R.id.start_sign_up_button)?.also { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Briefly block repeated taps on mobile
                    if (Device.isMobile) {
                        button.isClickable = false
                        button.postDelayed({ button.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                    }
                    sendStepEvent("GateFragment.signUpRequested")
                }
            })
        }

        browseButton = findViewById<View>(R.id.start_browse_button)?.also { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (Device.isMobile) {
                        button.isClickable = false
                        button.postDelayed({ button.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                    }
                    sendStepEvent("GateFragment.browseRequested")
                }
            })
        }

        restoreButton = findViewById<View>(R.id.start_restore_button)?.also { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (Device.isMobile) {
                        button.isClickable = false
                        button.postDelayed({ button.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                    }
                    sendStepEvent("GateFragment.restoreRequested")
                }
            })
        }

        // The layout holds two sign-in variants. Sign-up and browse focus can point at the chosen
        // id before that view is looked up, because only the id is needed.
        val signInId = when (Branded.disableSignUp) {
            true -> R.id.start_sign_in_only_sign_in_button
            false -> R.id.start_sign_in_button
        }

        signUpButton?.let { button ->
            button.nextFocusDownId = signInId
        }

        browseButton?.let { button ->
            button.nextFocusUpId = signInId
        }

        signInButton = findViewById<View>(signInId)?.also { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (Device.isMobile) {
                        button.isClickable = false
                        button.postDelayed({ button.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                    }
                    AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, screen)
                    sendStepEvent("GateFragment.signInRequested")
                }
            })
            // Only the chosen sign-in variant is made visible here.
            button.visibility = View.VISIBLE
        }

        ThemeManager.tintBackground(signInButton, signUpButton, restoreButton, browseButton)

        // This sets the initial label before any billing data arrives.
        updateSubscribeButton()

        // Off TV, the leading newline puts the app name on its own line of the title.
        val title = when (Device.type) {
            Device.Type.TV -> Branded.appName
            else -> "\n" + Branded.appName
        }

        setTitle(VHXApplication.context.getString(R.string.subscription_start_title_text, title))
        when {
            Branded.isFree -> {
                setDescription(VHXApplication.context.getString(R.string.subscription_description_text_avod))
                termsTextView?.apply {
                    visibility = View.VISIBLE
                }
                contactButton?.apply {
                    visibility = View.VISIBLE
                }
            }
            else -> {
                setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text))
                // Observing with viewLifecycleOwner scopes updates to the current view. Null
                // emissions are ignored, and the plan-based description is used only on TV.
                billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner) { subscriptions ->
                    subscriptions?.let {
                        if (Device.isTv) {
                            updateTvDescriptionText(it)
                        }
                        updateSubscribeButton()
                    }
                }
            }
        }

        // This runs after the branch above, so in sign-in-only mode its description replaces
        // whichever one was just set.
        if (Branded.disableSignUp) {
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text_sign_in_only))
            signUpButton?.visibility = View.GONE
            termsTextView?.visibility = View.INVISIBLE
        }

        // A hidden restore button stays INVISIBLE rather than GONE, so the layout does not shift.
        restoreButton?.visibility = when (Branded.hasRestoreButton) {
            true -> View.VISIBLE
            false -> View.INVISIBLE
        }

        findViewById<TextView>(R.id.app_version)?.apply {
            visibility = when (isAppVersionVisible) {
                true -> View.VISIBLE
                false -> View.INVISIBLE
            }

            text = VHXApplication.displayVersion
        }
    }

    /**
     * A plan with a free trial is preferred, filling the TV text with the app name, trial period,
     * price and duration text. Otherwise the cheapest plan fills the no-trial text. If the chosen
     * plan's durationText is null, return@let exits and the existing description is kept.
     */
    private fun updateTvDescriptionText(subscriptions: SubscriptionsBillingProducts) = subscriptions.let { products ->
        // Has at least one free trial plan
        val plan = products.cheapestPlanWithFreeTrial
        when {
            plan != null -> {
                val trialPeriod = plan.trialPeriod
                setDescription(VHXApplication.context.getString(
                    R.string.subscription_start_description_tv_text,
                    Branded.appName,
                    trialPeriod.toString(),
                    plan.price,
                    plan.durationText ?: return@let
                ))
            }
            else -> {
                subscriptions.cheapestPlan?.let { plan ->
                    setDescription(VHXApplication.context.getString(
                        R.string.subscription_start_description_no_trial_tv_text,
                        plan.price,
                        plan.durationText ?: return@let
                    ))
                }
            }
        }
    }

    /**
     * The browse option is offered only while browsing has not yet been enabled. The label is
     * recomputed because unsent receipt data may have changed while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        isBrowseOptionVisible = !VHXApplication.preferences.isBrowsingEnabled
        updateSubscribeButton()
    }

    enum class Option {
        SIGN_UP,
        BROWSE,
        SIGN_IN,
        RESTORE
    }

    /**
     * No customer was found by the inherited lookup, so the flow continues to sign-up.
     */
    override fun onNoCustomerAssociatedFound() {
        sendStepEvent("GateFragment.signUpRequested")
    }

    /**
     * The customer is signed in first, then the shared customer value is cleared, and only then
     * does the restore step event go out.
     */
    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        authViewModel.signCustomerIn(customer)
        // Set the AccessApiClient.customerLiveData to null
        AccessApiClient.customerLiveData.value = null

        sendStepEvent("GateFragment.restoreRequested")
    }

    /**
     * The label follows the first match in this order: pending receipt, any other unsent receipt,
     * free branding, free trial, plain subscribe. For example, a pending receipt in a free app
     * still shows the pending label.
     */
    private fun updateSubscribeButton() {
        val receiptData = VHXApplication.preferences.unsentReceiptData
        val text = when {
            receiptData?.isPending == true -> {
                VHXApplication.context.getString(R.string.subscription_tvod_purchase_pending_button)
            }
            receiptData != null -> {
                VHXApplication.context.getString(R.string.subscription_resume_registration_button)
            }
            Branded.isFree -> {
                VHXApplication.context.getString(R.string.subscription_start_create_account_button_avod)
            }
            Branded.freeTrial -> {
                VHXApplication.context.getString(R.string.subscription_create_account_button_free_trial)
            }
            else -> {
                VHXApplication.context.getString(R.string.subscription_subscribe_button)
            }
        }

        // If signUpButton is not the view type expected for the device, the safe cast yields null
        // and the label is left unchanged.
        when (Device.type) {
            Device.Type.TV -> {
                val btn = (signUpButton as? TvIasActionView)
                btn?.setTitle(text)
            }
            else -> {
                val btn = (signUpButton as? IconDescriptionButton)
                btn?.setTitle(text)
            }
        }
    }

    /**
     * The callback is enabled only on TV, and only when it is created. On a back press it enables
     * browsing, disables itself so the activity's back handling does not route back into it, and
     * then performs the normal back action.
     */
    private val onBackPressedCallback = object: OnBackPressedCallback(Device.isTv) {
        override fun handleOnBackPressed() {
            VHXApplication.preferences.isBrowsingEnabled = true
            this.isEnabled = false
            activity?.onBackPressed()
        }
    }
}
