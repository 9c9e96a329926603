/*
 * Shows one level of a settings menu on TV as a single-column vertical grid of Settings cards. The
 * group comes from the fragment arguments, or else from the signed-in or signed-out main menu.
 * Clicks are dispatched by entry type: groups open a new instance of this fragment through the
 * home activity, and other entries open dialogs or gate screens or change preferences and redraw
 * the cards. Two access-client live data streams keep the list in step with sign-in state and
 * unlocked products. On the account screen they also add or remove the subscription entries.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.dialog.showLegalDialog
import tv.vhx.dialog.showManageSubscriptionDialog
import tv.vhx.dialog.showQaListPreferencePicker
import tv.vhx.dialog.showSupportDialog
import tv.vhx.dialog.showTvManageDevicesDialog
import tv.vhx.dialog.showTvSignOutDialog
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.permission.PermissionManager
import tv.vhx.util.Branded

class TvSettingsGridFragment() : VerticalGridSupportFragment(), OnItemViewClickedListener {

    companion object {

        /**
         * Argument key for the serialized Settings; onCreate reads it back and uses it only if it
         * is a Settings.Group.
         */
        const val KEY_SETTINGS = "key_settings"

        /**
         * A non-group Settings passed here is not shown as such; onCreate falls back to the main
         * settings instead.
         */
        fun newInstance(settings: Settings): TvSettingsGridFragment {
            return TvSettingsGridFragment().apply {
                arguments = bundleOf(KEY_SETTINGS to settings)
            }
        }

    }

    /**
     * Null when hosted by any other activity, in which case navigation calls do nothing.
     */
    private val homeActivity get() = activity as? TvHomeActivity

    /**
     * Assigned in onViewCreated; setTitle writes into it, so a title set before then throws on the
     * uninitialized lateinit.
     */
    private lateinit var titleTextView: TextView
    /**
     * The group being shown; replaced by the current main group whenever sign-in state changes on
     * a main screen.
     */
    private lateinit var settings: Settings.Group

    /**
     * Holds the revoke-devices request so it can be dropped on dialog cancel or on destroy.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = arguments?.getSerializable(KEY_SETTINGS) as? Settings.Group ?: getMainSettings()

        val adapter = Adapter<Settings>(TvSettingsCardPresenter())
        adapter.addAll(settings.options)

        this.adapter = adapter
        // Zoom factor none and a false focus dimmer leave focused cards unscaled and undimmed.
        gridPresenter = object : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {

            init {
                numberOfColumns = 1
            }

            override fun createGridViewHolder(parent: ViewGroup): ViewHolder {
                return super.createGridViewHolder(parent).apply {
                    with(gridView) {
                        // Both-edge alignment keeps the first and last cards against the grid
                        // edges instead of scrolling them toward a fixed offset.
                        windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
                        windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED

                        // Without a context the presenter's default spacing stays.
                        this@TvSettingsGridFragment.context?.let {
                            verticalSpacing = it.resources.getDimensionPixelSize(R.dimen.tv_settings_grid_vertical_spacing)
                        }
                    }
                }
            }
        }

        onItemViewClickedListener = this

        // Child dialogs report their action under this result key; only the signed-out
        // manage-devices action is handled, and others are ignored.
        childFragmentManager.setFragmentResultListener("concurrent_view", this) { _: String, bundle: Bundle ->
            when (bundle.getString("concurrent_action_key")) {
                "manage_devices_signed_out" -> {
                    // Cancelling the progress dialog clears the disposables, which disposes the
                    // pending revoke request.
                    val dialog = OttDialog.newInstance()
                        .showProgress()
                        .setOnCancelListener { compositeDisposable.clear() }

                    // The dialog appears on subscribe and is dismissed on either success or error;
                    // no other outcome is handled here.
                    AccessApiClient.revokeOtherDevicesToken()
                        .doOnSubscribe { dialog.show(childFragmentManager, null) }
                        .subscribeBy(
                            { dialog.dismiss() },
                            { dialog.dismiss() }
                        )
                        .addTo(compositeDisposable)
                }

                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops a late revoke result from dismissing a dialog of a destroyed
        // fragment.
        compositeDisposable.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Leanback's grid view is placed inside this layout, which supplies the title view looked
        // up in onViewCreated.
        return (inflater.inflate(R.layout.fragment_settings_grid, container, false) as ViewGroup).apply {
            addView(super.onCreateView(inflater, container, savedInstanceState))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleTextView = view.findViewById(R.id.title)!!
        // Goes through the overridden setTitle, so it must follow the titleTextView lookup above.
        title = settings.title
        AccessApiClient.authenticatedLiveData.observe(viewLifecycleOwner) {
            @Suppress("UNCHECKED_CAST")
            val adapter = adapter as Adapter<Settings>

            // if we are on the signed in or signed out screen, we need to repopulate the options list
            // if not, we just need to update the subscription option if possible
            if (settings is Settings.Main.SignedIn || settings is Settings.Main.SignedOut) {
                // Signed-in and signed-out main menus list different options, so the whole list is
                // rebuilt rather than patched.
                settings = getMainSettings()
                adapter.clear()
                adapter.addAll(settings.options)

                // The QA entry is added only on this rebuild path, not in onCreate.
                if (VHXApplication.isUsingQaServer) {
                    adapter.add(Settings.QA)
                }

                setupSubscriptionAction()
                // A full-range change redraws every card so bound preference values and labels
                // refresh.
                adapter.notifyItemRangeChanged(0, adapter.size())
            } else {
                setupSubscriptionAction()
                adapter.notifyItemRangeChanged(0, adapter.size())
            }
        }

        // A change in unlocked products can change PermissionManager's answer, which decides which
        // subscription entry shows.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            adapter?.apply {
                setupSubscriptionAction()
                notifyItemRangeChanged(0, size())
            }
        }
    }

    /**
     * Sends the title to this fragment's own TextView.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView.text = title
    }

    /**
     * The cast throws if an item is not a Settings; entry types not matched below do nothing on
     * click.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val targetSettings = item as Settings
        when {
            targetSettings is Settings.Group -> {
                homeActivity?.navigateToFragment(newInstance(targetSettings))
            }
            targetSettings is Settings.LoginOrSubscribe -> {
                homeActivity?.navigateToFragment(RoadblockGateFragment())
            }
            targetSettings is Settings.Logout -> {
                showSignOutDialog()
            }
            targetSettings is Settings.ManageDevices -> {
                childFragmentManager.showTvManageDevicesDialog()
            }
            targetSettings is Settings.ManageSubscription -> {
                showManageSubscriptionDialog(this, VHXApplication.preferences.subscriptionPlatform)
            }
            targetSettings is Settings.Support -> {
                showSupportDialog(this)
            }
            targetSettings is Settings.Legal -> {
                showLegalDialog(this)
            }
            targetSettings is Settings.ContinuousPlayback -> {
                handlePreferenceClick(targetSettings)
            }
            targetSettings is Settings.LoopVideos -> {
                handlePreferenceClick(targetSettings)
            }
            // Runs only when this grid sits inside a TvSettingsFragment.
            targetSettings is Settings.RestorePurchase -> {
                (parentFragment as? TvSettingsFragment)?.restorePurchase()
            }
            targetSettings is Settings.RenewSubscription -> {
                homeActivity?.navigateToFragment(SubscriptionGateFragment())
            }
            targetSettings is Settings.QaOption -> {
                handleQaPreferenceClick(targetSettings)
            }
        }
    }

    /**
     * Reads the login flag at call time, so each call reflects the current state.
     */
    private fun getMainSettings(): Settings.Group = if (VHXApplication.preferences.isLoggedIn) {
        Settings.Main.SignedIn
    } else {
        Settings.Main.SignedOut
    }

    /**
     * Boolean preferences are written with setValue; string preferences are written and then the
     * back stack is popped to leave this screen.
     */
    private fun handlePreferenceClick(option: Settings.Option) {
        option.preference.also { preference ->
            when (preference) {
                is Preference.BooleanPreference -> {
                    preference.setValue()
                }
                is Preference.StringPreference -> {
                    preference.setValue()
                    (activity as? TvHomeActivity)?.supportFragmentManager?.popBackStack()
                }
                else -> TODO("Handle click for other types of preferences")
            }
        }

        // This preference is compared by name, and changing it recreates the whole activity so it
        // is rebuilt with the new value.
        if (option.preference.name == Preference.forceCTAsWhiteBackground.name) {
            (activity as? TvHomeActivity)?.recreate()
        }

        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    /**
     * List preferences open a picker of option names; the chosen index is stored before setValue.
     * Other QA options take the normal preference path.
     */
    private fun handleQaPreferenceClick(option: Settings.QaOption) {
        option.preference.also { listPreference ->
            when (listPreference) {
                is Preference.ListPreference -> {
                    val preferenceOptions = listPreference.options

                    showQaListPreferencePicker(
                        this,
                        preferenceOptions.map { it.name }.toTypedArray()
                    ) { selectedIndex ->
                        listPreference.selectedIndex = selectedIndex
                        listPreference.setValue()
                        adapter.notifyItemRangeChanged(0, adapter.size())
                    }
                }
                else -> {
                    handlePreferenceClick(option)
                }
            }
        }
    }

    /**
     * After confirmation the app signs out and restarts from the activity; if detached, the cards
     * are only redrawn.
     */
    private fun showSignOutDialog() = showTvSignOutDialog(this) {
        VHXApplication.signOut()
        activity?.let { VHXApplication.restart(it) } ?: run {
            adapter.notifyItemRangeChanged(0, adapter.size())
        }
    }

    /**
     * Applies only to the ManageAccount screen of non-free brands. Logged in with permission:
     * ManageSubscription shown, RenewSubscription removed. Logged in without permission and with
     * sign-up enabled: the reverse. Logged out: both removed.
     */
    private fun setupSubscriptionAction() {
        if (Branded.isFree) {
            return
        }

        if (settings != Settings.ManageAccount) {
            return
        }

        @Suppress("UNCHECKED_CAST")
        val adapter = adapter as? Adapter<Settings> ?: return

        val showManageSubscription = VHXApplication.preferences.isLoggedIn &&
            PermissionManager.hasPermission()
        val showRenewSubscription = VHXApplication.preferences.isLoggedIn &&
            !Branded.disableSignUp && !PermissionManager.hasPermission()

        if (!showManageSubscription) {
            adapter.remove(Settings.ManageSubscription)
        } else {
            // The index check stops repeated live data emissions from adding duplicates; new
            // entries go at the end.
            if (adapter.indexOf(Settings.ManageSubscription) < 0) {
                adapter.add(Settings.ManageSubscription)
            }
        }

        if (!showRenewSubscription) {
            adapter.remove(Settings.RenewSubscription)
        } else {
            if (adapter.indexOf(Settings.RenewSubscription) < 0) {
                adapter.add(Settings.RenewSubscription)
            }
        }
    }

}
