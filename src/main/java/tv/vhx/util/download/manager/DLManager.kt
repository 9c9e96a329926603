package tv.vhx.util.download.manager

import android.net.ConnectivityManager
import androidx.core.net.ConnectivityManagerCompat
import tv.vhx.VHXApplication

/** The downloads' manager. Here only its connection rule: the downloads themselves read it. */
object DLManager {

    /** Whether downloads may use the connection now: any, or an unmetered one (Wi-Fi) when the setting asks. */
    var isConnectionAllowed = connectionAllowed()
        private set

    /** Checks the connection rule again, after the connection or the Wi-Fi-only setting changed. */
    fun notifyConnectionOrSettingsChanged() {
        isConnectionAllowed = connectionAllowed()
    }

    private fun connectionAllowed(): Boolean {
        val connectivity = VHXApplication.context.getSystemService(ConnectivityManager::class.java)!!
        return !VHXApplication.preferences.syncOverWifiOnly || !ConnectivityManagerCompat.isActiveNetworkMetered(connectivity)
    }
}
