/*
 * Shows a TV subscription step that takes an email address and asks for a password reset link.
 * ResetPasswordController holds the email and the request, and reports each change through the
 * view-state lambda, which toggles loading, action buttons and dialogs. Edits in the email field
 * go to the controller through updateEmail, and the reset button calls resetPassword. The views
 * must be looked up in onViewCreated before setupViews wires their listeners and fills in the
 * saved email.
 */
package tv.vhx.ui.subscription.stepviews.resetpassword

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.dialog.showCheckYourEmailMessage
import tv.vhx.dialog.showResetPasswordFailedError
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.ui.theme.ThemeManager

class TVResetPasswordStepFragment : StepFragment() {

    /**
     * Each state the controller emits is turned into UI changes here, so this lambda is the only
     * place that reacts to the controller.
     */
    private val controller = ResetPasswordController { viewState ->
        when (viewState) {
            is ResetPasswordViewState.Input -> {

                // Loading and buttons are restored only when the content is not visible, as after
                // a request; on every Input state the reset button is enabled only while the email
                // is valid.
                if (contentView?.visibility != View.VISIBLE) {
                    hideLoading()
                    showActionButtons()
                }

                resetPasswordActionView?.setFullyEnabled(viewState.isEmailValid)
            }

            is ResetPasswordViewState.Loading -> {
                showLoading()
                hideActionButtons()
            }

            is ResetPasswordViewState.Success -> {
                // Dismissing the success dialog leaves the step through the activity's back
                // handling.
                showCheckYourEmailMessage(VHXApplication.preferences.subscriptionEmail) {
                    activity?.onBackPressed()
                }
            }

            is ResetPasswordViewState.Failure -> {

                // For an invalid email, loading is hidden and focus returns to the email field
                // only after the buttons finish hiding; for any other error the buttons return
                // only when the failure dialog's callback runs.
                when(viewState.error) {
                    is ResetPasswordController.InvalidEmailException -> hideActionButtons {
                        hideLoading()
                        emailActionView?.requestFocus()
                    }
                    else -> {
                        hideLoading()
                        showResetPasswordFailedError {
                            showActionButtons()
                        }
                    }
                }
            }
        }
    }

    /**
     * These stay null until onViewCreated, so every use goes through safe calls.
     */
    private var emailActionView: TvIasActionView? = null
    private var resetPasswordActionView: TvIasActionView? = null
    private var emailTextField: AppCompatEditText? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.tv_subscription_reset_password, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emailActionView = findViewById(R.id.signin_email) as TvIasActionView?
        resetPasswordActionView = findViewById(R.id.signin_reset_password) as TvIasActionView?

        setupViews()
    }

    private fun setupViews() {
        setTitle(VHXApplication.context.getString(R.string.settings_option_reset_password_text))
        setDescription(VHXApplication.context.getString(R.string.registration_reset_password_disclaimer_tv_text))

        val emailTextField = emailActionView?.findViewById<AppCompatEditText>(R.id.input)
        emailTextField?.apply {
            // The editor action returns true, which consumes it, so IME_ACTION_NEXT only hides the
            // keyboard here.
            imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_FULLSCREEN
            setOnEditorActionListener { _, _, _ ->
                hideKeyboard()
                true
            }
            addOnTextChangedListener { _, _, _, _ ->
                controller.updateEmail(text.toString())
            }
        }

        this.emailTextField = emailTextField

        resetPasswordActionView?.setOnClickListener { resetPassword() }

        // move initial focus to email text field
        emailActionView?.post {
            // Posting delays the focus request until the view has been laid out.
            emailActionView?.requestFocus()
        }

        this.emailTextField?.apply {
            // The saved subscription email is set only after the text listener is attached.
            setText(VHXApplication.preferences.subscriptionEmail)
        }

        ThemeManager.tintBackground(emailActionView, resetPasswordActionView)
    }

    /**
     * No email is passed because the controller already holds the latest text from updateEmail.
     */
    private fun resetPassword() {
        controller.resetPassword()
    }
}
