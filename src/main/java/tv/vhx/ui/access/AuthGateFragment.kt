package tv.vhx.ui.access

import androidx.core.os.bundleOf
import tv.vhx.ui.subscription.stepviews.CredentialsStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** The gate straight to sign-in or sign-up; resuming an association signs up with the unsent receipt. */
class AuthGateFragment : GateFragment() {

    enum class FirstStep { SIGN_IN, SIGN_UP, RESUME_ASSOCIATION }

    override fun firstStep(): StepFragment = when (requireArguments().getSerializable(FIRST_STEP)) {
        FirstStep.SIGN_IN -> signInStep()
        else -> CredentialsStepFragment.newInstance(signUp = true, forFreeTier = requireArguments().getBoolean(FOR_FREE_TIER))
    }

    companion object {
        private const val FIRST_STEP = "AuthGateFragment.firstStep"
        private const val FOR_FREE_TIER = "AuthGateFragment.forFreeTier"

        /** [forFreeTier]: the account is for the site's free tier, which signing up gives. */
        fun newInstance(firstStep: FirstStep, forFreeTier: Boolean = false) =
            AuthGateFragment().apply { arguments = bundleOf(FIRST_STEP to firstStep, FOR_FREE_TIER to forFreeTier) }
    }
}
