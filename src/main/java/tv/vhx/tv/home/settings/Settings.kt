/*
 * Models the TV settings tree as a sealed hierarchy of serializable singletons. Groups carry the
 * ordered list of entries they open. Options wrap a Preference whose summary and setter the grid
 * uses. The other objects carry only a title. Main picks the first screen's list by sign-in state.
 */
package tv.vhx.tv.home.settings

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication
import java.io.Serializable

/** The TV settings: groups, which open their options, and the options themselves. */
sealed class Settings(@StringRes val titleRes: Int) : Serializable {

    /**
     * Resolved from resources on each read, not stored.
     */
    val title: String get() = VHXApplication.getString(titleRes)

    sealed class Group(@StringRes titleRes: Int, val options: List<Settings>) : Settings(titleRes)

    /** The first screen, by whether someone is signed in. */
    sealed class Main(options: List<Settings>) : Group(R.string.tv_home_settings, options) {
        // Signed out, the account entries become sign-in and restore; Playback, Support and Legal
        // appear in both lists.
        data object SignedOut : Main(listOf(LoginOrSubscribe, Playback, Support, Legal, RestorePurchase))
        data object SignedIn : Main(listOf(ManageAccount, Playback, Support, Legal, Logout))
    }

    /** The subscription rows are added to it by access (TvSettingsGridFragment). */
    data object ManageAccount : Group(R.string.tv_settings_manage_account, listOf(ManageDevices))
    data object Playback : Group(R.string.tv_settings_playback, listOf(ContinuousPlayback, LoopVideos))
    /**
     * The QA group appears in neither Main list.
     */
    data object QA : Group(R.string.tv_settings_qa, listOf(QaOption.WhiteCallToActions, QaOption.SubscriptionPlatform))

    /** An option that shows and changes a [Preference]. */
    sealed class Option(@StringRes titleRes: Int) : Settings(titleRes) {
        /**
         * Read on each access; the companion getters in Preference build a fresh instance each
         * time.
         */
        abstract val preference: Preference
    }

    data object ContinuousPlayback : Option(R.string.tv_settings_continuous_playback) {
        override val preference get() = Preference.continuousPlayback
    }

    data object LoopVideos : Option(R.string.tv_settings_loop_videos) {
        override val preference get() = Preference.loopVideos
    }

    /**
     * Options of the QA group; they behave like any other Option.
     */
    sealed class QaOption(@StringRes titleRes: Int) : Option(titleRes) {
        data object WhiteCallToActions : QaOption(R.string.tv_settings_qa_white_ctas) {
            override val preference get() = Preference.forceCTAsWhiteBackground
        }

        data object SubscriptionPlatform : QaOption(R.string.tv_settings_qa_subscription_platform) {
            override val preference get() = Preference.subscriptionPlatform
        }
    }

    /**
     * These entries carry only a title and hold no preference.
     */
    data object LoginOrSubscribe : Settings(R.string.tv_settings_sign_in_or_subscribe)
    data object Logout : Settings(R.string.tv_settings_sign_out)
    data object ManageDevices : Settings(R.string.tv_settings_manage_devices)
    data object ManageSubscription : Settings(R.string.tv_settings_manage_subscription)
    data object RenewSubscription : Settings(R.string.tv_settings_renew_subscription)
    data object Support : Settings(R.string.tv_settings_support)
    data object Legal : Settings(R.string.tv_settings_legal)
    data object RestorePurchase : Settings(R.string.tv_settings_restore_purchase)
}
