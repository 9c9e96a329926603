package tv.vhx.util

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import tv.vhx.VHXApplication

/**
 * A QA command typed as a search: "qa:<base URL>" (or "qa:production") points the app at that API
 * server instead of searching. The customer of the old server is signed out.
 */
object SwitchApiBaseUrl {

    private const val PREFIX = "qa:"

    /** True when [query] was the command; the URL is switched and [onSwitch] runs. */
    fun check(query: String, onSwitch: () -> Unit): Boolean {
        val command = query.trim()
        if (!command.startsWith(PREFIX, ignoreCase = true)) return false
        val url = command.substring(PREFIX.length).trim()
            .let { if (it.equals("production", ignoreCase = true)) VHXApplication.PRODUCTION_API_URL else it }
        if (url.toHttpUrlOrNull() == null) return false
        VHXApplication.signOut()
        VHXApplication.preferences.baseUrl = url
        onSwitch()
        return true
    }
}
