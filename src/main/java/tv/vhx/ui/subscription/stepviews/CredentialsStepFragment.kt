/*
 * Builds either a sign-up form or a sign-in form, chosen by the SIGN_UP argument, from fields and
 * actions added through StepFragment. Each action hands a Single from the activity-scoped
 * AuthViewModel to run, which hides the actions and shows loading while the call runs. A
 * magic-link result starts polling through waitForLink. Any failure goes to showError, which
 * brings the actions back and maps the HTTP status to a message. Every subscription is kept in
 * calls, so all of them end together when the view is destroyed.
 */
package tv.vhx.ui.subscription.stepviews

import android.text.InputType
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.core.os.bundleOf
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.ui.access.AuthViewModel

/**
 * Sign-up, or sign-in, with an e-mail and a password. Sign-in also offers a magic link by e-mail
 * and a password reset. Once signed in, the gate closes.
 */
class CredentialsStepFragment : StepFragment() {

    /**
     * Read from the arguments on each access, so it needs an instance made by newInstance;
     * requireArguments throws when no arguments were set.
     */
    private val signUp get() = requireArguments().getBoolean(SIGN_UP)
    private var email: EditText? = null
    private var password: EditText? = null
    private var emailOptIn: CheckBox? = null
    private val calls = CompositeDisposable()

    private val typedEmail get() = email?.text.toString().trim()

    override fun createContentView(container: ViewGroup) {
        email = container.addField(R.id.credentials_email, R.string.credentials_email_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // Pre-filled with the last e-mail typed in any gate step, which keepEmail and the reset
        // step both store.
        email?.setText(VHXApplication.preferences.subscriptionEmail)
        password = container.addField(R.id.credentials_password, R.string.credentials_password_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        if (signUp) {
            setTitle(getString(R.string.sign_up_title))
            setDescription(getString(if (requireArguments().getBoolean(FOR_FREE_TIER)) R.string.sign_up_free_description else R.string.sign_up_description))
            emailOptIn = CheckBox(context).apply { id = R.id.credentials_email_opt_in; setText(R.string.sign_up_email_opt_in) }.also(container::addView)
            container.addAction(R.id.credentials_submit, getString(R.string.sign_up_button)) {
                val settings = NewUserSettings(emailOptIn?.isChecked == true)
                // andThen starts the token fetch only after the account is created, and defer
                // builds that Single only then; a failed creation skips the fetch and goes to
                // showError.
                run(authViewModel.createAccount(UserAuthentication(typedEmail, password?.text.toString()), settings)
                    .andThen(Single.defer { authViewModel.fetchOauthToken() }))
            }
        } else {
            setTitle(getString(R.string.sign_in_title))
            setDescription(getString(R.string.sign_in_description))
            container.addAction(R.id.credentials_submit, getString(R.string.sign_in_button)) {
                // Stores the typed e-mail before the call starts; waitForLink later reads the
                // confirmation address back from this preference.
                keepEmail()
                run(authViewModel.authenticate(password?.text.toString()))
            }.nextFocusUpId = R.id.credentials_password // Up by the field's cursor would skip it.
            container.addAction(R.id.credentials_magic_link, getString(R.string.sign_in_magic_link_button)) {
                keepEmail()
                run(authViewModel.requestMagicLink())
            }
            container.addAction(R.id.credentials_forgot_password, getString(R.string.settings_option_reset_password_text)) {
                keepEmail()
                sendStepEvent("GateFragment.resetPasswordRequested")
            }
        }
        email?.post { email?.requestFocus() }
    }

    private fun keepEmail() {
        VHXApplication.preferences.subscriptionEmail = typedEmail
    }

    /** Waits on the call; a magic link is then waited for, and a failure is told in the description. */
    private fun run(call: Single<*>) {
        showLoading()
        hideActionButtons()
        // Other results are ignored here. Only a MagicLink result that carries a statusUrl moves
        // the step on to waiting.
        calls.add(call.observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
            (result as? AuthenticationResponse.Result.MagicLink)?.statusUrl?.let(::waitForLink)
        }, ::showError))
    }

    private fun waitForLink(statusUrl: String) {
        setDescription(getString(R.string.sign_in_magic_link_sent, VHXApplication.preferences.subscriptionEmail))
        // Added to calls like the first request, so polling stops when the view is destroyed.
        calls.add(authViewModel.waitLinkActivation(statusUrl, AuthViewModel.MAGIC_LINK_CHECK_INTERVAL).subscribe({}, ::showError))
    }

    private fun showError(error: Throwable) {
        hideLoading()
        showActionButtons()
        // Anything that is not an HttpException gives a null code and falls to the network-error
        // text.
        val code = (error as? HttpException)?.code()
        // A wrong password is typed again.
        if (code == 401) password?.run { text.clear(); requestFocus() }
        // For example, an HTTP 404 shows sign_in_no_account, and a 500 or a timeout shows
        // gate_network_error.
        setDescription(getString(when (code) {
            401 -> R.string.sign_in_failed
            404 -> R.string.sign_in_no_account
            422 -> R.string.sign_up_failed
            else -> R.string.gate_network_error
        }))
    }

    override fun onDestroyView() {
        // clear, rather than dispose, leaves the composite usable, so a recreated view can add new
        // calls to it.
        calls.clear()
        super.onDestroyView()
    }

    companion object {
        private const val SIGN_UP = "CredentialsStepFragment.signUp"
        private const val FOR_FREE_TIER = "CredentialsStepFragment.forFreeTier"

        /**
         * forFreeTier only changes the sign-up description; sign-in ignores it.
         */
        fun newInstance(signUp: Boolean, forFreeTier: Boolean = false) =
            CredentialsStepFragment().apply { arguments = bundleOf(SIGN_UP to signUp, FOR_FREE_TIER to forFreeTier) }
    }
}
