package tv.vhx.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import tv.vhx.R
import tv.vhx.VHXApplication

/** The phone's settings, opened from the home's app bar; each entry opens its screen in place. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }
}

/** The settings root: App settings, and QA settings against a QA server. */
class SettingsFragment : SubSettingsFragment() {

    override fun getTitleResId() = R.string.settings_title

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)
        findPreference<Preference>("qa_settings")?.isVisible = VHXApplication.isUsingQaServer
    }
}
