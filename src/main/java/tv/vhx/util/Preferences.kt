package tv.vhx.util

import android.content.Context
import androidx.core.content.edit
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

/** The app's stored settings and the signed-in customer, over SharedPreferences. */
class Preferences(context: Context) {

    private val prefs = context.getSharedPreferences("vhx", Context.MODE_PRIVATE)

    /** The API server; the QA switch points it elsewhere. */
    var baseUrl: String
        get() = prefs.getString(BASE_URL, null) ?: VHXApplication.PRODUCTION_API_URL
        set(value) = prefs.edit { putString(BASE_URL, value) }

    var isBrowsingEnabled: Boolean
        get() = prefs.getBoolean(BROWSING_ENABLED, false)
        set(value) = prefs.edit { putBoolean(BROWSING_ENABLED, value) }

    /** The signed-in customer's token; null when nobody is signed in. */
    var privateOAuthToken: OAuthToken?
        get() = prefs.getString(ACCESS_TOKEN, null)?.let { OAuthToken(it, prefs.getString(REFRESH_TOKEN, null)) }
        set(value) = prefs.edit { putString(ACCESS_TOKEN, value?.accessToken).putString(REFRESH_TOKEN, value?.refreshToken) }

    val isLoggedIn: Boolean get() = privateOAuthToken != null

    fun clearUser() = prefs.edit { USER_KEYS.forEach { remove(it) } }

    private companion object {
        const val BASE_URL = "base_url"
        const val BROWSING_ENABLED = "browsing_enabled"
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        val USER_KEYS = listOf(BROWSING_ENABLED, ACCESS_TOKEN, REFRESH_TOKEN)
    }
}
