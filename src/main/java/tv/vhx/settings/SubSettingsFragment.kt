package tv.vhx.settings

import androidx.annotation.StringRes
import androidx.preference.PreferenceFragmentCompat

/** A screen of settings; the app bar shows its title while it is in front. */
abstract class SubSettingsFragment : PreferenceFragmentCompat() {

    @StringRes
    abstract fun getTitleResId(): Int

    override fun onResume() {
        super.onResume()
        activity?.setTitle(getTitleResId())
    }
}
