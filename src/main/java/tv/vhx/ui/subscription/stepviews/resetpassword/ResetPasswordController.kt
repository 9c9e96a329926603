package tv.vhx.ui.subscription.stepviews.resetpassword

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.extension.isEmail

/** Asks the site to e-mail a password reset link, and tells each state of it to [onViewState]. */
class ResetPasswordController(private val onViewState: (ResetPasswordViewState) -> Unit) {

    private var email = ""
    private var request: Disposable? = null

    /** The e-mail as typed; answers whether it is one. */
    fun updateEmail(email: String) {
        this.email = email.trim()
        onViewState(ResetPasswordViewState.Input(this.email.isEmail()))
    }

    fun resetPassword() {
        if (!email.isEmail()) return onViewState(ResetPasswordViewState.Failure(InvalidEmailException()))
        // The confirmation names the e-mail the link went to.
        VHXApplication.preferences.subscriptionEmail = email
        onViewState(ResetPasswordViewState.Loading)
        request?.dispose()
        request = RestClient.publicApiServices.resetPassword(UserAuthentication(email).toRequestBody())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onViewState(ResetPasswordViewState.Success) }, { onViewState(ResetPasswordViewState.Failure(it)) })
    }

    class InvalidEmailException : IllegalArgumentException()
}

sealed class ResetPasswordViewState {
    class Input(val isEmailValid: Boolean) : ResetPasswordViewState()
    object Loading : ResetPasswordViewState()
    object Success : ResetPasswordViewState()
    class Failure(val error: Throwable) : ResetPasswordViewState()
}
