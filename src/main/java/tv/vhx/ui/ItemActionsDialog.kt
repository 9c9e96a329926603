package tv.vhx.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.ItemActionsController.Action
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment
import tv.vhx.util.ui.theme.ThemeManager

class ItemActionsDialog : RoundedBottomSheetDialogFragment() {

    /**
     * Defines the possible options that could be shown to a user.
     */
    sealed class DialogAction<T>(val id: Int, val identifier: Int) {

        companion object {

            /**
             * Get one of the [DialogAction] based on its [identifier].
             */
            fun fromIdentifier(identifier: Int): DialogAction<*> = when (identifier) {
                // Identifiers are matched against each object's constructor value (100–104). Any
                // value not listed here, including Remove's 103 or an unexpected number, resolves
                // to Remove.
                MyList.identifier -> MyList
                Download.identifier -> Download
                Share.identifier -> Share
                SetReminder.identifier -> SetReminder
                else -> Remove              // Fallback case for any unknown id, but currently Remove is the only other action available/possible.
            }
        }

        /**
         * Get a [MenuOption] from a specific type [T] (if needed). This will be displayed in the view.
         *
         * [value] is the value of type [T] the option depends on.
         */
        abstract fun getMenuOption(value: T): MenuOption

        /**
         * Show or hide from MyList. Value [T] whether the item is present on MyList.
         *
         * [MenuOption.iconResourceId] could be -1 [MyList.SPINNER] this will be used while retrieving the status of MyList.
         */
        object MyList : DialogAction<Boolean?>(R.id.options_popup_my_list, 100) {

            /**
             * Use this icon while retrieving data.
             */
            const val SPINNER: Int = -1

            /**
             * The states map as follows. True shows the remove-from-list title and icon. False
             * shows the add title and icon. Null shows the add title with the SPINNER marker,
             * which bind turns into a progress bar.
             */
            override fun getMenuOption(value: Boolean?): MenuOption = when (value) {
                true -> MenuOption(R.drawable.ic_watchlist_on_light, VHXApplication.getString(R.string.general_actions_remove_from_my_list_button))
                null -> MenuOption(SPINNER, VHXApplication.getString(R.string.general_actions_add_to_my_list_button))
                false -> MenuOption(R.drawable.ic_watchlist_off_light, VHXApplication.getString(R.string.general_actions_add_to_my_list_button))
            }
        }

        /**
         * Start or Stop the downloading of a item. Value [T] is the status of the download.
         */
        object Download : DialogAction<DownloadStatus>(R.id.options_popup_download, 101) {

            override fun getMenuOption(value: DownloadStatus): MenuOption = when (value) {
                DownloadStatus.COMPLETED -> MenuOption(R.drawable.ic_sync_remove, VHXApplication.getString(R.string.general_remove_button))
                // Every status that has no active transfer offers to start the download again.
                DownloadStatus.NONE, DownloadStatus.PAUSED, DownloadStatus.FAILED, DownloadStatus.STOPPED -> MenuOption(R.drawable.ic_sync_down, VHXApplication.getString(R.string.general_actions_download_button))
                DownloadStatus.WAITING_CONNECTION -> MenuOption(R.drawable.ic_sync_wifi, VHXApplication.getString(R.string.library_offline_waiting_wifi_button))
                DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS -> MenuOption(R.drawable.ic_sync_stop, VHXApplication.getString(R.string.library_offline_stop_download_button))
            }
        }

        /**
         * Just a share for the item. Value of [T] is just [Any] but it will not be used.
         */
        object Share : DialogAction<Any>(R.id.options_popup_share, 102) {

            /**
             * The object itself is passed as the ignored value, so callers need no argument.
             */
            fun getMenuOption(): MenuOption = getMenuOption(this)

            override fun getMenuOption(value: Any): MenuOption = MenuOption(R.drawable.ic_share_small_light, VHXApplication.getString(R.string.general_actions_share_button))
        }

        /**
         * Remove the item. Value of [T] is the [Item] the action applies to.
         */
        object Remove : DialogAction<Item>(R.id.options_popup_delete, 103) {

            override fun getMenuOption(value: Item): MenuOption = MenuOption(R.drawable.ic_close, VHXApplication.getString(R.string.general_remove_button))
        }

        /**
         * Set a reminder for the item. Value of [T] is just [Any] but it will not be used.
         */
        object SetReminder : DialogAction<Any>(R.id.options_popup_reminder, 104) {

            /**
             * The object itself is passed as the ignored value, so callers need no argument.
             */
            fun getMenuOption(): MenuOption = getMenuOption(this)

            override fun getMenuOption(value: Any): MenuOption = MenuOption(R.drawable.ic_calendar_light, VHXApplication.getString(R.string.browse_featured_remind_me_button))
        }

        data class MenuOption(@DrawableRes val iconResourceId: Int, val title: String)
    }

    var onOptionSelectedCallback: ((DialogAction<*>) -> Unit)? = null

    private val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.siteApiClient

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        inflater.inflate(R.layout.playback_preferences_view, container, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadArgs()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = when (Device.type) {
        // Phones get a BottomSheetDialog with the no-shadow theme. Other devices use the default
        // dialog with its title bar removed.
        Device.Type.PHONE -> BottomSheetDialog(requireContext(), R.style.BottomSheetDialogNoShadowTheme)
        else -> super.onCreateDialog(savedInstanceState).apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The item-load subscription is released with the fragment. The adapter's own MyList
        // subscription is released separately in onViewRecycled.
        disposable?.dispose()
    }

    private fun loadArgs() = arguments?.let { args ->
        val itemId = args.getLong(ITEM_ID_ARG_KEY)
        val itemType = args.getInt(ITEM_TYPE_ARG_KEY)
        val contextParent = args.getParcelable<ContextParent>(CONTEXT_PARENT_KEY)
        // A missing options array yields an empty list. The adapter then reports zero rows, so
        // even the header is hidden.
        val options = args.getIntArray(OPTIONS_ARG_KEY)?.map { DialogAction.fromIdentifier(it) } ?: emptyList()

        val itemSingle = when (itemType) {
            // Only VIDEO, COLLECTION and LIVE_EVENT are matched explicitly. PURCHASE_TYPE and any
            // other value fall through to the product request.
            VIDEO_TYPE -> siteApiClient.video(itemId).get()
            COLLECTION_TYPE -> siteApiClient.collection(itemId).get()
            // Live events are read with the LOCAL fetch strategy. The stream is reduced with
            // singleOrError, so it must emit exactly one value or the error branch logs instead of
            // showing the list.
            LIVE_EVENT_TYPE -> siteApiClient.liveEvent(itemId).get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL).singleOrError()
            else -> siteApiClient.product(itemId).get()
        }

        // The my-list Single is passed to the adapter unsubscribed. It only runs when the MyList
        // row is bound, so the item load itself never waits on it.
        disposable = itemSingle
                .flatMap { item: Item ->
                    // Build the adapter for the loaded item with the requested options.
                    DLManager.status(item).map(ItemOptionsAdapterMapper(item, contextParent, options, this))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { error ->
                            AnalyticsClient.logException(IllegalStateException("Unable to load item options for $args", error))
                        },
                        onSuccess = {
                            view?.findViewById<RecyclerView>(R.id.preferences_list)?.adapter = it
                        }
                )
    }

    internal class ItemOptionsAdapter(private val itemContext: ItemContext<*>,
                                      private val isOnMyListSingle: Single<Boolean>,
                                      private val downloadStatus: DownloadStatus,
                                      private val availableOptions: List<DialogAction<*>>,
                                      private val isOnlyInPreOrder: Boolean? = false,
                                      private val itemSelectedListener: (DialogAction<*>) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private val HEADER = R.layout.phone_collection_item_layout
            private val OPTION = R.layout.dialog_item_options_button
        }

        private var disposable: Disposable? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
            HEADER -> {
                val view = parent.inflate(viewType)
                // The options button is hidden at inflate time. onBindViewHolder hides it again
                // after bind, in case bind makes it visible.
                view.findViewById<View>(R.id.collection_item_options)!!.visibility = View.GONE
                VHXListItemHolder(view)
            }
            else -> ActionViewHolder(parent.inflate(viewType))
        }

        /**
         * When there are no options, the header is not shown either. Otherwise the count is one
         * header plus every option; three options give four rows.
         */
        override fun getItemCount() = if (availableOptions.isEmpty()) 0 else 1 + availableOptions.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is VHXListItemHolder) {
                holder.bind(itemContext)
                holder.itemView.findViewById<View>(R.id.collection_item_options)!!.visibility = View.GONE
                holder.itemView.findViewById<View>(R.id.collection_item_divider)!!.visibility = View.GONE
            } else if (holder is ActionViewHolder) {
                // Position 0 is always the header row, so option rows are offset by one. For
                // example, position 1 maps to availableOptions[0].
                val dialogAction = availableOptions[position - 1]
                // First bind preventing multiple clicks on the same element.
                holder.itemView.onClick(TimeUnit.SECONDS.toMillis(1)) { itemSelectedListener(dialogAction) }
                // Then retrieve the menuOption info from the parameters to bind to the viewHolder.
                val menuOption = when (dialogAction) {
                    is DialogAction.MyList -> {
                        // While we wait for the data we show the properties for a null value and dispose the previous request, then
                        // once we have the data we update the view.
                        disposable?.dispose()
                        // Each bind of the MyList row disposes the previous subscription before
                        // starting a new one. Only one MyList request can be live per adapter, so
                        // a rebind replaces the pending result instead of racing it.
                        disposable = isOnMyListSingle
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(onSuccess = { isOnMyList ->
                                    holder.bind(dialogAction.getMenuOption(isOnMyList))
                                    holder.itemView.setOnClickListener { itemSelectedListener(dialogAction) }
                                })

                        // Do not allow the user to click the parent until we have the data.
                        holder.itemView.setOnClickListener(null)
                        // A null value picks the SPINNER icon while keeping the "add" title. The
                        // click listener was cleared just above, so the row stays inert until the
                        // subscription reattaches a listener with the real state.
                        dialogAction.getMenuOption(null)
                    }
                    is DialogAction.Share -> dialogAction.getMenuOption()
                    is DialogAction.Download -> dialogAction.getMenuOption(when (VHXApplication.preferences.isLoggedIn) {
                        true -> downloadStatus
                        false -> DownloadStatus.NONE
                    })
                    is DialogAction.Remove -> dialogAction.getMenuOption(itemContext.item)
                    is DialogAction.SetReminder -> dialogAction.getMenuOption()
                }

                // Finally bind the parsed data to the viewHolder.
                holder.bind(menuOption)
            }
        }

        /**
         * The layout resource ids double as view types. onCreateViewHolder inflates the returned
         * value directly, so this mapping and the HEADER/OPTION constants must stay in step.
         */
        override fun getItemViewType(position: Int) = when (position) {
            0 -> HEADER
            else -> OPTION
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)

            // This disposes the adapter-wide MyList subscription. Recycling any holder, not only
            // the MyList row, cancels a pending my-list result.
            disposable?.dispose()
        }

    }

    internal class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val labelTextView = itemView.findViewById<TextView>(R.id.dialog_item_options_button_label)!!
        private val iconImageView = itemView.findViewById<ImageView>(R.id.dialog_item_options_button_icon)!!
        private val spinnerView = itemView.findViewById<ProgressBar>(R.id.dialog_item_spinner)!!

        /**
         * Retrieve the [DialogAction.MenuOption] and update the view with the data.
         *
         * If the [menuDialogAction] icon is the spinner then the spinner will be shown and the image will be hidden, this can happen when the data is still being fetched.
         * Otherwise the spinner is hidden and the image shows the icon of the [menuDialogAction].
         * The title is always set from the [menuDialogAction].
         */
        fun bind(menuDialogAction: DialogAction.MenuOption) = itemView.run {
            // SPINNER is -1, which is not a drawable id, so the icon view is hidden and never
            // loaded in that case.
            when (menuDialogAction.iconResourceId == DialogAction.MyList.SPINNER) {
                true -> {
                    iconImageView.visibility = View.GONE
                    spinnerView.visibility = View.VISIBLE
                }
                else -> {
                    spinnerView.visibility = View.GONE
                    iconImageView.visibility = View.VISIBLE

                    // Set the icon on the view, tinted with the primary text color.
                    val listItemIcon = ThemeManager.getTintedDrawable(context, menuDialogAction.iconResourceId,
                            ThemeManager.getAttributeColor(context, R.attr.primaryTextColor))
                    iconImageView.setImageDrawable(listItemIcon)
                }
            }
            labelTextView.text = menuDialogAction.title
        }
    }

    companion object {
        private const val CONTEXT_PARENT_KEY = "ItemOptionsDialog.ContextParent"
        private const val ITEM_ID_ARG_KEY = "ItemOptionsDialog.Item.Id"
        private const val ITEM_TYPE_ARG_KEY = "ItemOptionsDialog.Item.Type"
        private const val OPTIONS_ARG_KEY = "ItemOptionsDialog.Options"

        private const val VIDEO_TYPE = 0
        private const val COLLECTION_TYPE = 1
        private const val PURCHASE_TYPE = 2
        private const val LIVE_EVENT_TYPE = 3

        private const val ITEM_OPTIONS_DIALOG_KEY = "ItemOptionsDialog"

        /**
         * Show the item actions dialog with some [withActions] allowed and [itemContext].
         */
        fun showFor(context: Context,
                    itemContext: ItemContext<*>,
                    withActions: List<Action>,
                    onActionSelectedCallback: (Action) -> Unit): ItemActionsDialog {
            // The id and type are taken from the extracted item rather than the wrapper in
            // itemContext. The dialog reloads that item from the API by this id.
            val item = itemContext.item.extractRealItem()

            val availableActions = withActions.map {
                when(it) {
                    Action.MY_LIST -> DialogAction.MyList
                    Action.DOWNLOAD -> DialogAction.Download
                    Action.SET_REMINDER -> DialogAction.SetReminder
                    Action.SHARE -> DialogAction.Share
                    Action.REMOVE -> DialogAction.Remove
                }
            }
            return ItemActionsDialog().apply {

                arguments = Bundle().apply {
                    putLong(ITEM_ID_ARG_KEY, item.id)
                    putParcelable(CONTEXT_PARENT_KEY, itemContext.parent)
                    // The type written here must match the branches in loadArgs. Anything that is
                    // not a video, collection or live event is written as PURCHASE_TYPE, which
                    // loadArgs loads as a product.
                    putInt(ITEM_TYPE_ARG_KEY,
                            if (item is OttVideo) {
                                VIDEO_TYPE
                            } else if (item is tv.vhx.api.models.collection.Collection) {
                                COLLECTION_TYPE
                            } else if (item is LiveEvent) {
                                LIVE_EVENT_TYPE
                            } else {
                                PURCHASE_TYPE
                            })
                    // Only the integer identifiers are stored in the arguments. fromIdentifier
                    // turns them back into objects, so identifiers must stay unique across
                    // DialogAction objects.
                    putIntArray(OPTIONS_ARG_KEY, availableActions.map { it.identifier }.toIntArray())
                }

                // Map the selected option back to its controller action.
                onOptionSelectedCallback = { dialogAction ->
                    onActionSelectedCallback(when (dialogAction) {
                        is DialogAction.MyList -> Action.MY_LIST
                        is DialogAction.Download -> Action.DOWNLOAD
                        is DialogAction.SetReminder -> Action.SET_REMINDER
                        is DialogAction.Share -> Action.SHARE
                        is DialogAction.Remove -> Action.REMOVE
                    })
                }
            }.apply {
                // If the context does not resolve to an AppCompatActivity, or it has no fragment
                // manager, the dialog is never shown. A NullPointerException is logged and the
                // unshown instance is still returned.
                when (val activity = context.getAsActivity()) {
                    is AppCompatActivity -> activity.supportFragmentManager?.let {
                        this.show(it, ITEM_OPTIONS_DIALOG_KEY)
                    }
                    else -> null
                } ?: run {
                    AnalyticsClient.logException(NullPointerException())
                }
            }
        }

        fun showActionsDialog(context: Context, itemActionsController: ItemActionsController,
                                      itemContext: ItemContext<*>,
                                      withActions: List<Action> = ItemActionsController.getUnlockedActions(itemContext),
                                      onAction: ((Action) -> Unit)? = null,
                                      onAccessDenied: ((AccessResult.AccessDenied) -> Unit)? = null): ItemActionsDialog {
            // The chosen action is handed to the controller with this context, along with the
            // optional success and access-denied callbacks.
            return showFor(context, itemContext, withActions) { action ->
                itemActionsController.performAction(context, itemContext, action, onAction, onAccessDenied)
            }
        }
    }
}
