package tv.vhx.ui.access

import tv.vhx.VHXApplication

/** What the site's single sign-on page gave back: the code to trade for a token, and the PKCE verifier. */
class SsoData(val authCode: String?, val codeVerifier: String?)

/** Where the single sign-on of the site is done. */
object SsoManager {
    fun getTokenUrl(): String = VHXApplication.preferences.baseUrl.trimEnd('/') + "/sso/token"

    fun getRedirectUrl(): String = VHXApplication.context.packageName + "://sso"
}
