/*
 * Shows an item's detail page: a collapsing app bar with thumbnail and title above a list whose
 * layout is chosen from the device type and whether a details section is included. State comes
 * from ItemDetailsViewModel. The fragment registers uiActions with the model when the view is
 * created and removes them when it is destroyed, so model callbacks come back here to open
 * dialogs, the metadata search or navigation targets. The toolbar is built once, then refilled
 * from each view state emitted while the view is STARTED. Video fetches and gate lookups are held
 * in disposables until onDestroy, and season choices come back through a fragment result
 * registered in onCreate.
 */
package tv.vhx.collection

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import kotlin.math.abs
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.season.SeasonSelectionDialog
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.controllers.access.GateAction
import tv.vhx.databinding.FragmentCollectionBinding
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.dialog.showGeoBlockedError
import tv.vhx.extension.debugLog
import tv.vhx.extension.onClick
import tv.vhx.extension.orZero
import tv.vhx.extension.setMargins
import tv.vhx.extension.setPadding
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.Device
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.GeoBlockedContentException
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * Subclasses fix T. The shown code reads the current item from the model's view state, not through
 * T.
 */
abstract class ItemDetailsFragment<T : Item> : ModalBaseFragment() {

    companion object {
        /**
         * Argument keys. FORCE_HIDE_DETAILS_EXTRA is read by forceHideDetails, and VIDEO_ID_EXTRA
         * is read in onViewCreated, which opens that video when the id is above zero.
         */
        const val ITEM_ID_EXTRA = "ItemDetailsFragment.Item.Id"
        const val SELECTED_SEASON_EXTRA = "ItemDetailsFragment.SelectedSeason.Id"
        const val FORCE_HIDE_DETAILS_EXTRA = "ItemDetailsFragment.ForceHideDetails"
        const val VIDEO_ID_EXTRA = "ItemDetailsFragment.Video.Id"
        /**
         * One tag is used both to look for an existing dialog and to show a new one, so
         * showSeasonDialog adds at most one season dialog.
         */
        private const val SEASON_SELECTION_DIALOG_TAG = "SeasonSelectionDialog"
    }

    /**
     * Set in onCreateView and nulled in onDestroyView. Reading binding outside that window throws,
     * as it also does when contentView was null at bind time.
     */
    private var _binding: FragmentCollectionBinding? = null
    protected val binding: FragmentCollectionBinding
        get() = _binding!!

    /**
     * The factory takes forceHideDetails, which reads the arguments, so the arguments must be set
     * before the model is first used.
     */
    protected val model by viewModels<ItemDetailsViewModel>() { ItemDetailsViewModel.Factory(forceHideDetails) }
    /**
     * Holds the Rx subscriptions for video fetches and gate actions. It is cleared in onDestroy,
     * not when the view is destroyed.
     */
    protected var disposables = CompositeDisposable()
    protected val itemRouter: ItemRouter = ItemRouter(Screen.COLLECTION_DETAIL)

    protected var isToolbarReady = false
        private set

    private var mediaRouteButton: ThemeMediaRouteButton? = null
    /**
     * 0 while the app bar is fully expanded and 1 while it is collapsed. Only the offset listener
     * writes it.
     */
    private var appbarOffsetPercentage: Float = 0f
    /**
     * The last options dialog shown, kept so onPause can dismiss it.
     */
    private var itemActionDialog: ItemActionsDialog? = null

    /**
     * The lambda reads screen each time it runs, not when the controller is built, and gives
     * Screen.NONE while screen is null.
     */
    private val itemActionsController = ItemActionsController { screen ?: Screen.NONE }

    /**
     * Reads the arguments again on every access. It is false when there are no arguments or the
     * key is absent.
     */
    val forceHideDetails: Boolean
        get() = arguments?.getBoolean(FORCE_HIDE_DETAILS_EXTRA, false) ?: false

    /**
     * Callbacks the model invokes. They are registered only between onViewCreated and
     * onDestroyView.
     */
    private val uiActions = object : ItemDetailsViewModel.UiActions {
        override fun onItemsListAction(itemsListAction: ItemsListAction) {
            // Header actions open the season or sort dialog. Row actions go to onListItemAction.
            when (itemsListAction) {
                is ItemsListAction.HeaderAction -> {
                    when (val header = itemsListAction.header) {
                        is ItemsListHeader.SelectionListHeader -> showSeasonDialog(header)
                        is ItemsListHeader.SortListHeader -> showSortItemsDialog()
                    }
                }
                is ItemsListAction.ListItemAction -> {
                    onListItemAction(itemsListAction.listItemAction)
                }
            }
        }

        override fun showMetadataSearch(searchableMetadata: SearchableMetadata) {
            // Returns without showing anything when there is no item context, no item, or no
            // analytics type for the item.
            val itemContext = model.itemDetailsViewState.value.itemContext ?: return
            val item = itemContext.item ?: return
            val analyticsItemType = AnalyticsItemType.from(item) ?: return

            val fragment = MetadataSearchFragment.newInstance(
                searchableMetadata,
                item.id,
                analyticsItemType
            )

            fragment.startObserving()

            // Added over collection_content with a back stack entry named like its tag, so
            // onBackPressed can find it and pop it. The zero animations leave the fragment
            // underneath unanimated.
            childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                .add(R.id.collection_content, fragment, "tv.vhx.video.metadata.MetadataSearchFragment")
                .addToBackStack("tv.vhx.video.metadata.MetadataSearchFragment")
                .setReorderingAllowed(true)
                .commit()
        }

        override fun showOptionsDialogForItem(itemContext: ItemContext<*>) {
            // Becomes null when there is no context, so onPause then has nothing to dismiss.
            itemActionDialog = context?.let { nonNullContext ->
                ItemActionsDialog.showActionsDialog(
                    nonNullContext,
                    itemActionsController,
                    itemContext
                )
            }
        }

        override fun showErrorMessage(error: Exception) {
            // A geo-block shows its own dialog, whose callback goes back. Any other error shows a
            // toast and pops this fragment's back stack entry by its tag, including the entry
            // itself.
            if (error is GeoBlockedContentException) showGeoBlockedError {
                activity?.onBackPressed()
            } else {
                VHXApplication.showToast(R.string.general_content_load_title_error)
                parentFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        override fun setReminder(itemContext: ItemContext<*>) {
            context?.let { nonNullContext ->
                SetReminderController(nonNullContext).forItem(itemContext)
            }
        }

        override fun navigateTo(navigationTarget: NavigationTarget) {
            // Does nothing while homeActivity is null.
            homeActivity?.navigateTo(navigationTarget)
        }

        override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) {
            // Uses the same router as row selections, so both paths reach the same target for a
            // video.
            navigateTo(itemRouter.getTargetFor(itemContext))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // Registered on childFragmentManager because the season dialog is shown there. With this
        // fragment as lifecycle owner, a result arrives only while it is at least STARTED. A
        // missing id reads as 0.
        childFragmentManager.setFragmentResultListener(
                "SeasonSelectionDialog.Result",
                this,
                FragmentResultListener { _, bundle ->
                    model.setSelectedSeasonId(bundle.getLong("SeasonSelectionDialog.SeasonSelected.Id"))
                }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The modal layout is used only on tablets when details are not forced hidden. It is set
        // before inflate is called.
        setUseModalLayout(Device.isTablet && !forceHideDetails)

        val view = inflate(inflater, R.layout.fragment_collection, container)
        // Binds contentView rather than the returned view. If contentView is null, _binding stays
        // null.
        _binding = contentView?.let { FragmentCollectionBinding.bind(it) }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with setUiActions(null) in onDestroyView.
        model.setUiActions(uiActions)

        setupViews()

        setupToolbar()

        // Only the refresh state is checked, so append and prepend failures do not show the error
        // dialog. The Loading state falls through to the no-op branch.
        binding.itemContentView.addItemsLoadStateListener {
            when (it.refresh) {
                is LoadState.Error -> {
                    showCouldNotLoadContentError(this) { }
                }
                is LoadState.NotLoading -> {
                    hideNoNetworkOverlay()
                }
                else -> {
                    // no-op
                }
            }
        }

        // repeatOnLifecycle starts collecting each time the view reaches STARTED and cancels at
        // STOP. Every state with an item reloads the thumbnail, the title and the trailer button.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.itemDetailsViewState.collect { state ->
                    state.itemContext?.item?.let { setupToolbarWithItem(it) }
                }
            }
        }

        // getLong returns 0 for a missing key, and null arguments also give 0, so only positive
        // ids are fetched.
        val videoId = arguments?.getLong(VIDEO_ID_EXTRA) ?: 0L

        if (videoId > 0) fetchAndOpenVideo(videoId)
    }

    override fun onPause(){
        super.onPause()
        // Dismisses the options dialog so it does not stay up over a paused screen.
        itemActionDialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Binding access after this point throws.
        _binding = null
        model.setUiActions(null)
    }

    override fun onDestroy(){
        super.onDestroy()
        disposables.clear()
        itemActionsController.destroy()
    }

    override fun onBackPressed(): Boolean {
        // Returns true only when the metadata search child is present. It is then popped together
        // with its back stack entry of the same name.
        val fragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")

        if (fragment != null) {
            childFragmentManager.popBackStack(
                "tv.vhx.video.metadata.MetadataSearchFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )

            return true
        }

        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only tablets rebuild the layout manager here, because their grid column count depends on
        // orientation.
        if (Device.type == Device.Type.TABLET) {
            context?.let {
                setupRecyclerViewLayoutManager(it)
            }
        }
    }

    override fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        // The filter item opens the sort dialog. Every other item is handed to the base class.
        return when (item.itemId) {
            R.id.action_filter -> {
                showSortItemsDialog()
                true
            }
            else -> super.onToolbarOptionsItemSelected(item)
        }
    }

    /**
     * Runs only with a details section. It reads the external-route drawable from the MediaRouter
     * theme, tints it with the dark theme's primary text color and sets it on the cast button. The
     * offset listener later retints it through tintColor.
     */
    private fun setMediaRouteButtonColor(toolbar: Toolbar, menu: Menu) {
        if (model.includeDetailsSection) {
            val item = menu.findItem(R.id.action_cast)
            mediaRouteButton = item?.actionView as? ThemeMediaRouteButton
            mediaRouteButton?.let {
                val themedContext = ContextThemeWrapper(toolbar.context, R.style.Theme_MediaRouter)
                val color = ContextCompat.getColor(toolbar.context, R.color.dark_theme_primary_text_color)
                val attributes = themedContext.obtainStyledAttributes(null,
                        androidx.mediarouter.R.styleable.MediaRouteButton,
                        R.attr.mediaRouteButtonStyle, 0)

                // remote indicator drawable attribute
                val remoteIndicatorDrawable = attributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)

                // The drawable is read before recycle, so it stays valid after the attributes are
                // released.
                attributes.recycle()
                if (remoteIndicatorDrawable != null) {
                    DrawableCompat.setTint(remoteIndicatorDrawable, color)
                    // Copies the button's current drawable state so the new drawable shows the
                    // same state.
                    remoteIndicatorDrawable.state = it.drawableState
                    it.setRemoteIndicatorDrawable(remoteIndicatorDrawable)
                }
            }
        }
    }

    /**
     * Only sets the layout manager, and skips that when there is no context.
     */
    private fun setupViews() {
        context?.let {
            setupRecyclerViewLayoutManager(it)
        }
    }

    private fun setupToolbar() {
        // The title starts fully transparent. The offset listener fades it in near full collapse.
        binding.collapsedTitle.apply {
            setTextColor(ThemeManager.getTextColor(ThemeManager.getActionBarColor(context)))
            alpha = 0f
        }

        binding.collectionToolbar.apply {
            // Forced-hidden details use the theme's back drawable, phones use an arrow, and other
            // devices use a close icon.
            setNavigationIcon(
                when {
                    forceHideDetails -> ThemeManager.getAttributeDrawable(context, R.attr.actionBarBackDrawable)
                    Device.type == Device.Type.PHONE -> R.drawable.ic_arrow_back_light
                    else -> R.drawable.ic_close_light
                }
            )
            findViewById<TextView>(R.id.toolbar_back_label)?.apply {
                // The label is changed to "close" only off phones with details shown. Otherwise it
                // keeps the layout's text.
                if (!forceHideDetails && Device.type != Device.Type.PHONE) setText(R.string.toolbar_close)
                setOnClickListener { activity?.onBackPressed() }
            }

            setNavigationOnClickListener {
                activity?.onBackPressed()
            }

            // A function reference, so overrides in subclasses also receive menu clicks.
            setOnMenuItemClickListener(::onToolbarOptionsItemSelected)

            // With details hidden, the menu includes the filter. Its custom action view gets its
            // own listener because taps on an action view do not reach the menu click listener.
            if (!forceHideDetails) {
                inflateMenu(R.menu.menu_collection)
            } else if (forceHideDetails) {
                inflateMenu(R.menu.menu_collection_with_filter)
                menu.findItem(R.id.action_filter).let { filter -> filter.actionView?.setOnClickListener { onToolbarOptionsItemSelected(filter) } }
            }

            menu?.let {
                // The activity sets up the cast button first, and then it is recolored.
                homeActivity?.setUpMediaRouteButton(it, R.id.action_cast)
                setMediaRouteButtonColor(this, it)
            }
        }

        // Runs after the menu is inflated. The listener reads mediaRouteButton at each callback.
        setupCollapsingToolBar(binding.collectionThumb, binding.collapsedTitle)
    }

    internal fun setupToolbarWithItem(item: Item) {
        // Runs for every emitted state, so the trailer button is evaluated again each time.
        ImageHelper.load(binding.collectionThumb, item.listThumbnailOrBlank)
        binding.collapsedTitle.text = item.title

        setupTrailerButton()
    }

    /**
     * Example: totalScrollRange 400 and an action bar of 100 give a hidingThreshold of 0.75. At
     * offset -200 the percentage is 0.5, so the shadow is 0, the thumbnail is 0.5 and the title is
     * 0. At -350 the percentage is 0.875, and the title is (350-300)/(400-300) = 0.5.
     */
    private fun setupCollapsingToolBar(thumbnailImageView: ImageView?, collapsedTitle: TextView?) {
        val appBarLayout = binding.collectionAppBarLayout
        val bottomDropShadow: View? = findViewById(R.id.collection_bottom_drop_shadow)
        val actionBarTintColor = ThemeManager.getActionBarTintColor(context)
        val actionBarHeight = ThemeManager.getAttributeDimension(context, android.R.attr.actionBarSize)
        val actionBarHeightSize = resources.getDimension(actionBarHeight)

        thumbnailImageView?.isVisible = model.includeDetailsSection

        if (!model.includeDetailsSection) {
            appBarLayout.setBackgroundColor(ThemeManager.getAttributeColor(context, R.attr.colorPrimary))
        }

        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
            val totalScrollRange = layout.totalScrollRange.takeIf { it > 0 } ?: 1
            val hidingThreshold = 1 - (actionBarHeightSize / totalScrollRange)

            // Without a details section the percentage stays 1, so the toolbar keeps its collapsed
            // colors whatever the offset.
            appbarOffsetPercentage = if (model.includeDetailsSection) abs(verticalOffset).toFloat() / totalScrollRange else 1f
            // The shadow fades twice as fast: 0.25 gives 0.5, and it reaches 0 by half collapse.
            bottomDropShadow?.alpha = (1 - appbarOffsetPercentage * 2).coerceAtLeast(0f)
            thumbnailImageView?.alpha = 1 - appbarOffsetPercentage

            // Interpolates from white while expanded to the action bar tint color while collapsed.
            // The result tints the navigation icon and the cast button.
            val textColor = ArgbEvaluator().evaluate(appbarOffsetPercentage, Color.WHITE, actionBarTintColor) as Int

            binding.collectionToolbar.navigationIcon?.colorFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN)
            // The toolbar background goes from 255 while expanded to 0 while collapsed.
            binding.collectionToolbar.background?.alpha = ((1 - appbarOffsetPercentage) * 255).toInt()

            mediaRouteButton?.tintColor = textColor

            collapsedTitle?.alpha = when {
                appbarOffsetPercentage < hidingThreshold -> 0f
                else -> (abs(verticalOffset) - (totalScrollRange * hidingThreshold)) / (totalScrollRange - (totalScrollRange * hidingThreshold))
            }
        })
    }

    /**
     * The button shows only for a positive trailer id. The click handler captures this state's id,
     * and later states rerun the setup.
     */
    private fun setupTrailerButton() = binding.collectionInfoTrailer.run {
        val itemContext = model.itemDetailsViewState.value.itemContext
        val trailerId = itemContext?.let { getTrailerId(it) }
        val showTrailerButton = trailerId.orZero() > 0

        isVisible = showTrailerButton
        onClick {
            trailerId?.let { fetchAndOpenVideo(it) }
        }
    }

    private fun setupRecyclerViewLayoutManager(context: Context) {
        if (!model.includeDetailsSection) {
            // Phones get 1 column, and other devices get 3 in portrait and 4 in landscape.
            // Vertical or square collection thumbnails add one more, so a tablet in landscape gets
            // 5.
            var spanCount = when (Device.type) {
                Device.Type.PHONE -> 1
                else -> if (Device.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4
            }

            // Read from the current view state. Later states do not trigger this method again; the
            // value is read only on the next call.
            val item = model.itemDetailsViewState.value.itemContext?.item
            val hasWideThumbnailToHandle = setOf(ThumbnailType.VERTICAL, ThumbnailType.SQUARE).contains((item as? Collection)?.thumbnailType)

            if (hasWideThumbnailToHandle) spanCount += 1

            binding.itemContentView.layoutManager = GridLayoutManager(context, spanCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Every row takes one span, so nothing is laid out full width.
                    override fun getSpanSize(position: Int): Int = 1
                }
            }

            // Item padding is subtracted because each item adds its own padding on top. Despite
            // its name, the value is also used on phones. The bottom padding is kept.
            val dimenTabletPadding = when (Device.type) {
                Device.Type.TABLET -> {
                    resources.getDimensionPixelSize(R.dimen.tablet_browse_padding) - resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
                else -> {
                    resources.getDimensionPixelSize(R.dimen.phone_browse_padding) - resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
            }

            binding.itemContentView.setPadding(
                    dimenTabletPadding,
                    dimenTabletPadding,
                    dimenTabletPadding,
                    binding.itemContentView.paddingBottom)
        } else {
            // With a details section the list has a single column. Tablets also get side padding,
            // and the trailer button gets double margins.
            binding.itemContentView.layoutManager = LinearLayoutManager(context)

            if (Device.type == Device.Type.TABLET) {
                val dimenPhonePadding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)

                binding.itemContentView.setPadding(dimenPhonePadding, null, dimenPhonePadding, null)
                binding.collectionInfoTrailer.setMargins(dimenPhonePadding * 2, null, null, dimenPhonePadding * 2)
            }
        }
    }

    /**
     * Fetches remotely on the io scheduler and handles the result on the main thread. The current
     * context becomes the video's parent, so the router knows where it came from. Errors are only
     * logged, and the subscription is cleared in onDestroy.
     */
    private fun fetchAndOpenVideo(videoId: Long) {
        BrandInteractor.siteApiClient
            .video(videoId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    val parent = model.itemDetailsViewState.value.itemContext?.let { context -> ContextParent.from(context) }
                    val target = itemRouter.getTargetFor(ItemContext(it, parent))
                    homeActivity?.navigateTo(target)
                },
                onError = {
                    debugLog("Could not open VideoDetailsFragment", it)
                }
            )
            .addTo(disposables)
    }

    private fun onListItemAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                // Analytics are sent before routing, so the event goes out even when access is
                // then denied.
                sendItemSelectedAnalytics(action.itemContext)

                try {
                    // The router can throw access-denied for extra files. The handler turns that
                    // into a gate action and navigates only if screen and homeActivity are both
                    // non-null when it succeeds.
                    val target = itemRouter.getTargetFor(action.itemContext)
                    homeActivity?.navigateTo(target)
                } catch (ex: ExtraFileController.ExtraFileAccessDeniedException) {
                    GateAction.Factory(BrandInteractor.siteApiClient)
                        .from(ex.accessDenied)
                        .subscribeBy(
                            // errors are ignored
                            onError = { },
                            onSuccess = { gateAction ->
                                screen?.let { nonNullScreen ->
                                    homeActivity?.let { nonNullActivity ->
                                        nonNullActivity.navigateTo(GateActionRouter(nonNullScreen).getTargetFor(gateAction))
                                    }
                                }
                            }
                        )
                        .addTo(disposables)
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                // Opens the same dialog the model can request through uiActions.
                uiActions.showOptionsDialogForItem(action.itemContext)
            }
        }
    }

    private fun sendItemSelectedAnalytics(itemContext: ItemContext<*>) {
        // No event is sent for items without a parent, or when the item type has no analytics
        // mapping. featured can be true only for Category parents.
        itemContext.parent?.let { parent ->
            val featured = parent is ContextParent.Collection.Category && parent.featured
            val parentId = parent.id
            val type = VxCollectionType.from(parent)
            val itemId = itemContext.item.id
            val index = parent.itemIndex
            val total = parent.itemsTotal
            val itemType = AnalyticsItemType.from(itemContext.item) ?: return

            val event = BigPictureEvent.CollectionItemSelected(
                featured,
                parentId,
                type,
                itemId,
                index,
                total,
                itemType,
                Screen.COLLECTION_DETAIL
            )

            AnalyticsClient.sendEvent(event)
        }
    }

    private fun showSeasonDialog(seasonSelectionHeader: ItemsListHeader.SelectionListHeader) {
        // A dialog already showing under this tag blocks a second one from repeated taps. A header
        // without a parent also returns without showing anything.
        if (childFragmentManager.findFragmentByTag(SEASON_SELECTION_DIALOG_TAG) != null) return

        val parent = seasonSelectionHeader.itemContext.parent ?: return

        // The header's item must be a Collection; the cast throws otherwise.
        SeasonSelectionDialog
                .from(parent.id, (seasonSelectionHeader.itemContext.item as Collection).id)
                .show(childFragmentManager, SEASON_SELECTION_DIALOG_TAG)
    }

    /**
     * Offers three orderings. The chosen one is written directly to model.currentOrdering.
     */
    protected fun showSortItemsDialog() {
        context?.let {
            SortItemsDialogFactory.show(
                it,
                SortItemsDialogFactory.State(
                    model.currentOrdering,
                    listOf(
                        SortItemsDialogFactory.Ordering.Default,
                        SortItemsDialogFactory.Ordering.ReleaseDate,
                        SortItemsDialogFactory.Ordering.Alphabetical
                    ),
                    { selectedOption ->
                        model.currentOrdering = selectedOption
                    }
                )
            )
        }
    }

    /**
     * Collections and products each carry their own trailer field. Any other item type has no
     * trailer.
     */
    private fun getTrailerId(itemContext: ItemContext<*>): Long? {
        return when (val item: Item = itemContext.item) {
            is Collection -> item.trailerId

            is OTTProduct -> item.trailerVideoId

            else -> null
        }
    }

}
