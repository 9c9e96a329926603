/*
 * Builds the app settings screen from an XML resource, binding each switch and list to a field of
 * VHXApplication.preferences. Change listeners fire before the switch flips, so they store the
 * negation of the current isChecked; click listeners fire after the flip, so they store isChecked
 * as it is. The notification switch is gated on the system notification permission and is
 * rechecked in onResume and after the request-code-1101 activity result. Looping and continuous
 * playback are linked: while looping is on, the continuous playback switch is disabled.
 */
package tv.vhx.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxSettingName
import tv.vhx.api.models.video.DownloadQuality
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.dialog.showChangeThemeDialog
import tv.vhx.dialog.showNotificationDisabledMessage
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.DLManager

class AppSettingsFragment : SubSettingsFragment() {

    override fun getTitleResId() = R.string.settings_section_app_title_text

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_app_settings)

        // The switch starts from the stored flag, and updateEnableNotifications corrects it later
        // against the system setting.
        findPreference<SwitchPreferenceCompat>("enable_notifications")?.let {
            it.isChecked = VHXApplication.preferences.receiveNotifications
            it.setOnPreferenceChangeListener { _, _ ->
                val notificationsEnabled = NotificationManagerCompat.from(it.context).areNotificationsEnabled()
                if (notificationsEnabled) {
                    // always let an update through to the UI if we're able to process it.
                    VHXApplication.preferences.receiveNotifications = !it.isChecked
                    // The analytics event carries the new value, which is the negation of the
                    // not-yet-updated isChecked.
                    AnalyticsClient.sendEvent(BigPictureEvent.SettingUpdated(VxSettingName.Notifications, !it.isChecked))
                } else if (isResumed) {
                    // if we can't handle the change show a message and cancel the UI update.
                    showNotificationDisabledMessage(this, NotificationDisabledCallback(it, this))
                }
                // Returning false rejects the change, so the switch stays where it was while the
                // permission message is shown.
                notificationsEnabled
            }
        }

        // When theme switching is off, the preference is hidden, and the category visibility check
        // further down then sees it as hidden.
        findPreference<SwitchPreferenceCompat>("default_theme")?.let { preference ->
            if (Branded.enableThemeSwitch) {
                val lightIsDefault = Branded.isLightThemeDefault
                // The title names the theme that is not the default. With light as the default,
                // the option reads as enabling the dark theme.
                preference.title = getString(R.string.settings_option_enable_theme_text, if (lightIsDefault) getString(R.string.general_theme_dark_title_text) else getString(R.string.general_theme_light_title_text))
                // Checked means the non-default theme is in use. Example: lightIsDefault = true
                // and useLightTheme = false give isChecked = true.
                preference.isChecked = if (lightIsDefault) !VHXApplication.preferences.useLightTheme else VHXApplication.preferences.useLightTheme
                preference.setOnPreferenceClickListener {
                    showChangeThemeDialog(
                            fragment = this,
                            onThemeChanged = ThemeChangedCallback(lightIsDefault, preference, this),
                            onThemeChangeCancelled = ThemeCancelledCallback(preference)
                    )
                    // Returning true consumes the click. The dialog callbacks then settle the
                    // switch state and the stored theme.
                    true
                }
            } else {
                preference.isVisible = false
            }
        }

        findPreference<CustomSwitchPreferenceCompat>("hide_continue_watching")?.let {
            it.isChecked = VHXApplication.preferences.hideContinueWatching
            it.setOnPreferenceChangeListener { preference, _ ->
                VHXApplication.preferences.hideContinueWatching = !(preference as SwitchPreferenceCompat).isChecked
                true
            }
        }

        // The heading is hidden when none of its child preferences is visible. This runs after the
        // theme preference may have been hidden above, so that hiding is taken into account.
        findPreference<CustomPreferenceCategory>("app_settings_heading")?.let { category ->
            category.isVisible = (0 until category.preferenceCount).any { category.getPreference(it).isVisible }
        }

        findPreference<SwitchPreferenceCompat>("autoplay")?.let {
            it.isChecked = VHXApplication.preferences.autoplay
            it.setOnPreferenceChangeListener { preference, _ ->
                VHXApplication.preferences.autoplay = !(preference as SwitchPreferenceCompat).isChecked
                true
            }
        }

        // Looping counts only when the loop UI is enabled for the brand. When it does, continuous
        // playback is greyed out.
        val shouldLoop = Branded.enableLoopPlaybackUi && VHXApplication.preferences.loopVideos
        findPreference<SwitchPreferenceCompat>("continuous_playback")?.let {
            it.isEnabled = !shouldLoop
            it.isChecked = VHXApplication.preferences.continuousPlayback
            it.setOnPreferenceChangeListener { preference, _ ->
                VHXApplication.preferences.continuousPlayback = !(preference as SwitchPreferenceCompat).isChecked
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("background_audio")?.let {
            it.isChecked = VHXApplication.preferences.backgroundAudio
            it.setOnPreferenceChangeListener { preference, _ ->
                VHXApplication.preferences.backgroundAudio = !(preference as SwitchPreferenceCompat).isChecked
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("loop_videos")?.let {
            // The switch is hidden when the brand disables the loop UI, but it is still bound to
            // the stored flag.
            it.isVisible = Branded.enableLoopPlaybackUi
            it.isChecked = VHXApplication.preferences.loopVideos
            it.setOnPreferenceChangeListener { preference, _ ->
                val updateShouldLoop = !(preference as SwitchPreferenceCompat).isChecked
                VHXApplication.preferences.loopVideos = updateShouldLoop
                VHXApplication.player.shouldLoop = updateShouldLoop
                it.isChecked = updateShouldLoop

                findPreference<SwitchPreferenceCompat>("continuous_playback")?.let {
                    // Keeps continuous playback disabled exactly while looping is on, as on first
                    // display.
                    it.isEnabled = !updateShouldLoop
                }
                true
            }
        }

        findPreference<CustomListPreference>("stream_quality")?.let {
            // Display labels and stored values are built in the same enum order, so index i of
            // entries pairs with index i of entryValues.
            it.entries = StreamQuality.values().map { getString(it.entryName) }.toTypedArray<CharSequence>()
            it.entryValues = StreamQuality.values().map { it.toString() }.toTypedArray<CharSequence>()
            it.setItemSelectedListener(StreamQualitySelectedCallback(it, this))
            it.setGetSelectedValue(StreamQualitySelectedValue())
        }

        findPreference<SwitchPreferenceCompat>("pip_mode")?.let {
            // Picture-in-picture is shown only on API 26 or later, on devices that report the
            // feature, and when no PiP error has been recorded.
            val pipAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VHXApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            val pipEnabled = pipAvailable && !VHXApplication.preferences.detectedPipError
            it.isVisible = pipEnabled
            it.isChecked = VHXApplication.preferences.isPipModeAllowed
            // A click listener runs after the switch has toggled, so isChecked already holds the
            // new value.
            it.setOnPreferenceClickListener { _ ->
                VHXApplication.preferences.isPipModeAllowed = it.isChecked
                true
            }
        }

        findPreference<CustomListPreference>("download_quality")?.let {
            it.entries = DownloadQuality.values().map { getString(it.entryName) }.toTypedArray<CharSequence>()
            it.entryValues = DownloadQuality.values().map { it.toString() }.toTypedArray<CharSequence>()
            it.setItemSelectedListener(DownloadQualitySelectedCallback(it, this))
            it.setGetSelectedValue(DownloadQualitySelectedValue())
        }

        findPreference<SwitchPreferenceCompat>("sync_over_wifi_only")?.let {
            it.setOnPreferenceChangeListener { preference, _ ->
                val syncOverWifiOnly = (preference as SwitchPreferenceCompat).isChecked
                VHXApplication.preferences.syncOverWifiOnly = !syncOverWifiOnly

                DLManager.notifyConnectionOrSettingsChanged()
                true
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The stored flag is only ever switched on here, and only when the system now allows
        // notifications. updateEnableNotifications then turns it off again if the system still
        // blocks them.
        if (requestCode == 1101) {
            // notification channel settings could have been changed by the user, need to refresh app preference
            context?.let {
                val notificationsEnabled = NotificationManagerCompat.from(it).areNotificationsEnabled()
                val preference = VHXApplication.preferences
                if (!preference.receiveNotifications && notificationsEnabled) {
                    VHXApplication.preferences.receiveNotifications = notificationsEnabled
                }
            }
            updateEnableNotifications()
        }
    }

    /**
     * The user may have changed system notification settings or quality choices while away, so
     * both are refreshed each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        updateQualities()
        updateEnableNotifications()
    }

    /**
     * Stores and shows the stored flag ANDed with the system permission. This can only clear the
     * flag, never set it; for example, stored true with the system disabled gives false.
     */
    private fun updateEnableNotifications() {
        context?.let {
            val notificationsEnabled = NotificationManagerCompat.from(it).areNotificationsEnabled()
            val receiveNotifications = VHXApplication.preferences.receiveNotifications && notificationsEnabled
            VHXApplication.preferences.receiveNotifications = receiveNotifications
            (findPreference<Preference>("enable_notifications") as? SwitchPreferenceCompat)?.isChecked = receiveNotifications
        }
    }

    /**
     * Copies the stored stream and download qualities into the list preferences, using the
     * localized entry name from each quality.
     */
    fun updateQualities() {
        (findPreference<Preference>("stream_quality") as? CustomListPreference)?.let {
            it.value = getString(VHXApplication.preferences.streamQuality.entryName)
        }
        (findPreference<Preference>("download_quality") as? CustomListPreference)?.let {
            it.value = getString(VHXApplication.preferences.downloadQuality.entryName)
        }
    }

}
