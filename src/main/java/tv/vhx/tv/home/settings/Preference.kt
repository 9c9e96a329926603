package tv.vhx.tv.home.settings

import kotlin.reflect.KMutableProperty0
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Preferences

/** A stored setting that an option of the TV settings shows and changes; [name] is its key. */
sealed class Preference(val name: String) {

    /** The value as the option shows it. */
    abstract val summary: String?

    /** A switch: choosing it turns it over. */
    class BooleanPreference(name: String, private val value: KMutableProperty0<Boolean>) : Preference(name) {
        override val summary: String get() = VHXApplication.getString(if (value.get()) R.string.tv_settings_on else R.string.tv_settings_off)

        fun setValue() = value.set(!value.get())
    }

    /** One value of a string setting: choosing it stores that value. */
    class StringPreference(name: String, private val value: String, private val store: (String) -> Unit) : Preference(name) {
        override val summary: String? get() = null

        fun setValue() = store(value)
    }

    /** A setting with one of [options]: [setValue] stores the one at [selectedIndex]. */
    class ListPreference(name: String, val options: List<Enum<*>>, private val stored: () -> Enum<*>, private val store: (Enum<*>) -> Unit) :
        Preference(name) {
        var selectedIndex = options.indexOf(stored())

        override val summary: String get() = stored().name

        fun setValue() = store(options[selectedIndex])
    }

    companion object {
        private val preferences get() = VHXApplication.preferences

        val continuousPlayback get() = BooleanPreference("continuous_playback", preferences::continuousPlayback)
        val loopVideos get() = BooleanPreference("loop_videos", preferences::loopVideos)
        val forceCTAsWhiteBackground get() = BooleanPreference("force_ctas_white_background", preferences::forceCTAsWhiteBackground)
        val subscriptionPlatform
            get() = ListPreference("subscription_platform", Preferences.SubscriptionPlatform.values().toList(), { preferences.subscriptionPlatform }) {
                preferences.subscriptionPlatform = it as Preferences.SubscriptionPlatform
            }
    }
}
