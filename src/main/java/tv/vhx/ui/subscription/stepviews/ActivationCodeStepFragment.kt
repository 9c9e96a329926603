package tv.vhx.ui.subscription.stepviews

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R

/**
 * TV sign-in with a code: the TV shows it, the viewer activates it on a signed-in phone or
 * computer, and the TV is then signed in. E-mail and password are the other way.
 */
class ActivationCodeStepFragment : StepFragment() {

    private var check: Disposable? = null

    override fun createContentView(container: ViewGroup) {
        setTitle(getString(R.string.activation_code_title))
        setDescription(getString(R.string.activation_code_description))
        val code = TextView(context).apply {
            id = R.id.activation_code
            textSize = 40f
            gravity = Gravity.CENTER_HORIZONTAL
        }
        container.addView(code)
        authViewModel.activationCode.observe(viewLifecycleOwner) { code.text = it }
        container.addAction(R.id.activation_email_button, getString(R.string.activation_code_email_button)) {
            sendStepEvent("GateFragment.emailSignInRequested")
        }
        check = authViewModel.startActivationCodeCheck()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { setDescription(getString(R.string.gate_network_error)) })
    }

    override fun onDestroyView() {
        check?.dispose()
        super.onDestroyView()
    }
}
