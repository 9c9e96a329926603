package tv.vhx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import com.vimeo.player.cast.CastManager
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.Branded
import tv.vhx.util.Preferences
import tv.vhx.video.player.PlayerSettings

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = Preferences(this)
        // Looping counts only where the brand shows the loop option.
        player = PlayerSettings(shouldLoop = Branded.enableLoopPlaybackUi && preferences.loopVideos)
        applyTheme()
        AnalyticsClient.initLibraries()
    }

    companion object {
        const val PRODUCTION_API_URL = "https://api.videohub.example"

        private lateinit var instance: VHXApplication

        val context: Context get() = instance

        lateinit var preferences: Preferences
            private set

        lateinit var player: PlayerSettings
            private set

        /** Draws the app in the light or the dark theme, as the viewer chose. */
        fun applyTheme() = AppCompatDelegate.setDefaultNightMode(
            if (preferences.useLightTheme) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)

        fun getString(@StringRes res: Int): String = context.getString(res)

        /** Shows the toast on the main thread, whichever thread asks. */
        fun showToast(@StringRes res: Int) = Handler(Looper.getMainLooper()).post { Toast.makeText(context, res, Toast.LENGTH_SHORT).show() }

        /** Casting from the phone player; no cast device is ever connected here. */
        val castManager: CastManager? = CastManager()

        val versionName: String
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

        val displayVersion: String get() = "${getString(R.string.app_name)} $versionName"

        val isUsingQaServer: Boolean get() = preferences.baseUrl != PRODUCTION_API_URL

        @Suppress("DEPRECATION")
        val wasInstalledFromAmazon: Boolean
            get() = context.packageManager.getInstallerPackageName(context.packageName) == "com.amazon.venezia"

        /** Forgets the signed-in customer; the settings of the app stay. */
        fun signOut() = preferences.clearUser()

        /** Starts the app again from its launcher screen. */
        fun restart(activity: Activity) {
            val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
