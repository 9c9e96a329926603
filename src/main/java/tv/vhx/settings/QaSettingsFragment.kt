/*
 * Builds a QA settings screen whose entries change runtime flags and force error conditions for
 * testing. Switch rows are initialised from Branded values and written through
 * VHXApplication.preferences or static fields in click listeners, which see isChecked after the
 * toggle. Other rows trigger one-off actions such as expiring tokens or copying the Firebase
 * token. The list and dialog rows hand the preference to callback objects that apply the choice
 * later.
 */
package tv.vhx.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.vimeo.player.ott.models.response.DeliveryResponse
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.dialog.showRestartRequiredMessage
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.util.Branded
import java.util.Date

class QaSettingsFragment : SubSettingsFragment() {

    override fun getTitleResId() = R.string.qa_settings

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_qa)

        (findPreference<Preference>("force_tvod_expire") as? CustomPreference)?.setOnPreferenceClickListener {
            // The purchase expiry is set to 30 seconds from now, since 1000 ms × 30 = 30 000 ms.
            VimeoOTTApiClient.PurchasesApiClient.forceExpiresAt = Date(Date().time + (1000 * 30))
            true
        }

        findPreference<SwitchPreferenceCompat>("disable_password")?.let {
            // The switch starts from the current Branded value. Clicking stores the toggled state
            // as a forced override in preferences.
            it.isChecked = Branded.disablePassword
            it.setOnPreferenceClickListener { _ ->
                VHXApplication.preferences.forceDisablePassword(it.isChecked)
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("sign_in_only")?.let {
            it.isChecked = Branded.disableSignUp
            it.setOnPreferenceClickListener { _ ->
                VHXApplication.preferences.forceDisableSignUp(it.isChecked)
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("contact_form_opt_out")?.let {
            it.isChecked = Branded.zendeskOptOut
            it.setOnPreferenceClickListener { _ ->
                VHXApplication.preferences.forceZendeskOptOut(it.isChecked)
                true
            }
        }

        findPreference<CustomPreference>("invalidate_tokens")?.setOnPreferenceClickListener {
            // Nothing happens without a stored token. Otherwise the local copy loses its refresh
            // token and the server is asked to expire the access token, so the session cannot be
            // renewed.
            VHXApplication.preferences.privateOAuthToken?.let { oAuth ->
                val invalidToken = oAuth.copy(refreshToken = null)
                VHXApplication.preferences.privateOAuthToken = invalidToken

                RestClient.apiServices
                        .expireToken(oAuth.accessToken)
                        .subscribe(ExpireTokenCallback(this))
            }
            true
        }

        findPreference<CustomListPreference>("fail_subscription")?.let {
            // Labels and values come from two separate string arrays, which must stay the same
            // length and in the same order.
            it.entries = it.context.resources.getStringArray(R.array.fail_subscription_errors)
            it.entryValues = it.context.resources.getStringArray(R.array.fail_subscription_values)

            it.setItemSelectedListener(FailSubscriptionSelectedCallback(it))
            it.setGetSelectedValue(FailSubscriptionSelectedValue())
        }

        findPreference<SwitchPreferenceCompat>("hide_subscription_welcome_gate")?.let {
            it.isChecked = Branded.disableWelcomeGate
            // The new state is not applied here. The restart dialog's confirm and cancel callbacks
            // receive the switch and decide its final state.
            it.setOnPreferenceClickListener { _ ->
                showRestartRequiredMessage(this,
                        R.string.qa_settings_hide_gate_dialog_message_text,
                        WelcomeGateConfirmCallback(it),
                        WelcomeGateCancelCallback(it))
                true
            }
        }

        findPreference<CustomPreference>("copy_firebase_token")?.setOnPreferenceClickListener {
            VHXFirebaseMessagingService.copyTokenToClipboard()
            true
        }

        findPreference<SwitchPreferenceCompat>("ignore_dash_streams")?.let {
            // The switch writes straight to the static DeliveryResponse flag, which is not
            // persisted by this code.
            it.isChecked = DeliveryResponse.forceIgnoreDash
            it.setOnPreferenceClickListener { _ ->
                DeliveryResponse.forceIgnoreDash = it.isChecked
                true
            }
        }
    }

}
