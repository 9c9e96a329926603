/*
 * Shows the TV details page for one video, collection, product or live event, and routes the
 * viewer from it to playback, purchase, sign-in, subscription or metadata search. The item context
 * arrives in the arguments and is handed to TvItemDetailsViewModel, whose two flows are collected
 * while the view is started: item state goes to TvItemDetailsStateHandler, and paged rows go into
 * the Leanback adapter behind ItemDetailsHeaderCollector. A progress overlay stays up while the
 * item loads, and the entrance transition starts once loading ends. Action clicks land in
 * onActionClicked, and Rx work is tied to compositeDisposable, which is cleared when the view is
 * destroyed.
 */
package tv.vhx.tv.details

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentOnAttachListener
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Row
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagingData
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.releaseDate
import tv.vhx.api.models.video.Video
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.dialog.showLiveEventContentNotAvailable
import tv.vhx.dialog.showPreOrderContentNotAvailable
import tv.vhx.dialog.showTvTvodUnavailableError
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.details.row.ItemDetailsOverviewRow.ItemAction
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.TvItemsGridFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.isOnlyOnPreOrder
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.util.imaging.GlideApp
import tv.vhx.util.ui.theme.ThemeManager

class TvItemDetailsFragment : DetailsSupportFragment(), OnActionClickedListener {

    companion object {

        /**
         * Bundle key for the item context, and the prefix of the item type name key read in
         * onCreate and isDetailsRowCentered.
         */
        const val ITEM = "TvItemDetailsFragment.Item"

        private const val DEEP_LINK_VIDEO_ID_EXTRA = "video.id"

        private const val CROSS_FADE_DURATION = 200

        /**
         * Uses the background view's resource id only as a tag key, because View.setTag(int,
         * Object) needs an id resource; the tag holds the URL of the last blurred image asked for.
         */
        private val LOADED_IMAGE_URL: Int = R.id.background

        private const val ITEM_TYPE_ARGUMENT_KEY = "FragmentBundleHelper.ItemType"

        /**
         * Callers must use this factory rather than the bare constructor, since onCreate shows an
         * error and builds no model when the item context is missing.
         */
        fun newInstance(itemContext: ItemContext<*>): TvItemDetailsFragment {

            return TvItemDetailsFragment().apply {

                arguments = Bundle().apply {
                    FragmentBundleHelper.putItemContext(this, ITEM, itemContext)
                }

            }

        }

        /**
         * Builds a collection that holds only its id. The video id stored next to it makes
         * onCreate fetch that video and open the player straight away.
         */
        fun newInstanceForDeepLink(
            collectionId: Long,
            videoId: Long,
            contextParent: ContextParent? = null
        ): TvItemDetailsFragment {

            val collection = Collection().apply {
                id = collectionId
            }

            return newInstance(ItemContext(collection, contextParent)).also {
                it.arguments?.putLong(DEEP_LINK_VIDEO_ID_EXTRA, videoId)
            }

        }

    }

    val tvHomeActivity get() = activity as? TvHomeActivity

    private var backgroundImageView: ImageView? = null
    private var loadingView: View? = null

    /**
     * Finds the first header row among the rows; null until the paging adapter has submitted one.
     */
    internal val itemDetailsOverviewRow get() : ItemDetailsOverviewRow? = pagingAdapter.items
        .filterIsInstance<ItemDetailsOverviewRow>()
        .firstOrNull()

    /**
     * Casts the Leanback adapter set in onCreate, so it must not be read before onCreate has
     * assigned it.
     */
    internal var pagingAdapter: PagingObjectAdapter<Row>
        get() = adapter as PagingObjectAdapter<Row>
        private set(value) {
            adapter = value
        }

    internal lateinit var model: TvItemDetailsViewModel

    /**
     * Taken from BrandInteractor once, when the fragment is built.
     */
    internal val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.siteApiClient

    private val compositeDisposable = CompositeDisposable()

    /**
     * Set in onEntranceTransitionEnd and only read by other classes.
     */
    internal var entranceTransitionEnded = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Marks the screen busy for UI tests until startEntranceTransition calls decrement.
        EspressoIdlingResource.increment()

        if (savedInstanceState == null) {
            // On a restore the entrance transition is not prepared again.
            prepareEntranceTransition()
        }

        val itemContext = arguments?.let { bundle ->
            FragmentBundleHelper.getTypedItemContext(bundle, ITEM, siteApiClient)
        } ?: run {
            // Without a usable item context the screen can't be built, so the error dialog's
            // dismiss leaves it and model stays uninitialized.
            showCouldNotLoadContentError(this@TvItemDetailsFragment) {
                tvHomeActivity?.onBackPressed()
            }
            return
        }

        val itemTypeName = arguments?.getString("$ITEM.$ITEM_TYPE_ARGUMENT_KEY")
        // A missing type name also counts as a collection. Only the two video classes get the
        // centered video layout.
        val isCollection = (itemTypeName != OttVideo::class.java.name && itemTypeName != Video::class.java.name)

        pagingAdapter = PagingObjectAdapter<Row>(ItemDetailsPresenterSelector(this, isCollection), ItemDiffCallback())

        model = ViewModelProvider(
            this,
            TvItemDetailsViewModel.Factory(
                itemContext
            )
        )[TvItemDetailsViewModel::class.java]

        onItemViewClickedListener = itemClickListener

        // Bundle.getLong gives 0 for a missing key, so only deep links reach fetchAndOpenVideo.
        val videoId = arguments?.getLong(DEEP_LINK_VIDEO_ID_EXTRA) ?: 0L
        if (videoId > 0) {
            fetchAndOpenVideo(videoId)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Leanback's own view is nested inside this layout's details container, so the blurred
        // background and the loading overlay can sit around it.
        return inflater.inflate(R.layout.fragment_tv_details, container, false)
            ?.also { view ->

                val rowsFragmentView = super.onCreateView(inflater, container, savedInstanceState)

                view.findViewById<FrameLayout>(R.id.details_container)?.addView(rowsFragmentView)

                backgroundImageView = view.findViewById(R.id.background)

                loadingView = inflater.inflate(R.layout.loading_overlay, container, false)?.also {
                    (view as ViewGroup).addView(it)
                }
                // Leanback's progress manager drives the overlay, and the 2000 ms initial delay
                // keeps it hidden unless loading lasts longer than that.
                progressBarManager.setProgressBarView(loadingView)
                progressBarManager.initialDelay = 2000L
                loadingView?.visibility = View.GONE

            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Without an item context onCreate made no model; the error dialog's dismiss closes the screen.
        if (!::model.isInitialized) return

        // Removing before adding keeps a single registration when the view is recreated from the
        // back stack.
        childFragmentManager.apply {
            removeFragmentOnAttachListener(onRowsFragmentAttachedListener)
            addFragmentOnAttachListener(onRowsFragmentAttachedListener)
        }

        setupOnItemViewSelectedListener()

        // Each collector restarts whenever the view returns to STARTED and stops below it, so the
        // view isn't updated while it is stopped.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.collectViewState()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.collectSecondaryState()
            }
        }

    }

    // Balances the idling resource increment made in onCreate.
    override fun startEntranceTransition() {
        super.startEntranceTransition()
        EspressoIdlingResource.decrement()
    }

    override fun onResume() {

        super.onResume()
        if (!::model.isInitialized) return

        viewLifecycleOwner.lifecycleScope.launch {

            // Waits for the first state that the state's own onResumeState check accepts, so
            // analytics are sent once the item is known.
            val viewState = model.itemViewState.first { it.onResumeState() }

            viewState.item?.let { item ->

                if (view?.visibility == View.VISIBLE) {
                    // Only video screens report the context parent; collections are reported
                    // without it.
                    if (item is Video) {
                        AnalyticsClient.sendScreenEvent(
                            Screen.VIDEO_TV_DETAIL,
                            item.id,
                            AnalyticsItemType.Video,
                            model.itemViewState.value.contextParent
                        )
                    } else if (item is Collection) {
                        AnalyticsClient.sendScreenEvent(
                            Screen.COLLECTION_DETAIL,
                            item.id,
                            AnalyticsItemType.Collection
                        )
                    }
                }

                // The live check runs only while resumed; onPause stops it.
                if (item is LiveEvent) {
                    model.startLiveCheck()
                }

            }

        }

    }

    override fun onEntranceTransitionEnd() {
        super.onEntranceTransitionEnd()
        entranceTransitionEnded = true
        // Actions that arrived during the transition are applied now, from the latest state.
        updateItemDetailsOverviewRow(model.itemViewState.value)
    }

    override fun onPause() {
        super.onPause()
        if (::model.isInitialized) model.stopLiveCheck()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        compositeDisposable.clear()
    }

    override fun setupDetailsOverviewRowPresenter(presenter: FullWidthDetailsOverviewRowPresenter?) {

        // Aligns each details row by its details frame. With a 0 percent offset, the negative
        // pixel offset moves that frame's top from the alignment line.
        presenter?.setFacet(ItemAlignmentFacet::class.java, ItemAlignmentFacet().apply {

            alignmentDefs = arrayOf(
                ItemAlignmentFacet.ItemAlignmentDef().apply {
                    itemAlignmentViewId = R.id.details_frame
                    // Videos use the larger top offset dimension, and other items use a 32dp
                    // margin.
                    itemAlignmentOffset = if (isDetailsRowCentered()) {
                        -resources.getDimensionPixelOffset(R.dimen.tv_item_details_top_offset)
                    } else {
                        -resources.getDimensionPixelOffset(R.dimen.margin_32dp)
                    }
                    itemAlignmentOffsetPercent = 0f
                }
            )

        })

    }

    internal fun updateItemDetailsOverviewRow(state: TvItemDetailsViewModel.TvItemDetailsViewState) {
        // Skipped until the state holds a CTA list. Enabling the body view makes the header usable
        // once its actions exist.
        state.ctaList?.let { ctaList ->
            itemDetailsOverviewRow?.updateActions(ctaList, state.isOnMyList)
            view?.findViewById<View>(R.id.body)?.isEnabled = true
        }
    }

    private fun setupOnItemViewSelectedListener() {

        // Index of the last row whose items were asked to load; it is kept in this closure for the
        // listener's life.
        var lastRowLoaded = 0

        setOnItemViewSelectedListener(OnItemViewSelectedListener { _, _, _, row ->

            val verticalGridView = rowsSupportFragment.verticalGridView ?: return@OnItemViewSelectedListener

            if (row is CollectionItemsListRow) {

                val adapter = pagingAdapter

                val index = adapter.items.indexOf(row)
                if (index > -1) {

                    // Example: with 5 child views, the first selection sets lastRowLoaded to 6.
                    if (lastRowLoaded == 0) {
                        // Initialize variable with first page size.
                        lastRowLoaded = verticalGridView.childCount + 1
                    }

                    // Loads the next window when the selected row plus one screen of rows reaches
                    // lastRowLoaded. Example: with 5 children, lastRowLoaded 6 and 21 rows,
                    // selecting index 2 gives 7 ≥ 6, so rows 7 to min(5+7, 20) = 12 load, and
                    // lastRowLoaded becomes 12.
                    if (index + verticalGridView.childCount >= lastRowLoaded
                        && lastRowLoaded != adapter.items.lastIndex
                    ) {

                        val firstIndexToLoad = lastRowLoaded + 1

                        lastRowLoaded = kotlin.math
                            .min(verticalGridView.childCount + firstIndexToLoad, adapter.items.lastIndex)

                        for (i in firstIndexToLoad..lastRowLoaded) {
                            (adapter.items[i] as? CollectionItemsListRow)?.let { itemsRow ->
                                if (itemsRow.collectionItemsSource.hasOnlyPlaceholders) {
                                    // Only rows still holding placeholders load, so rows already
                                    // filled are not fetched again.
                                    itemsRow.collectionItemsSource.load()
                                }
                            }
                        }

                    }
                }

            }

        })

    }

    private fun startWatching(itemContext: ItemContext<OttVideo>, startOver: Boolean = false) {

        itemContext.item.let { item ->

            if (item.isLiveVideo && item.liveStatus == LiveStatus.PENDING) {
                showLiveEventContentNotAvailable(this@TvItemDetailsFragment, item.scheduledAt)
            } else {

                // Checks on an IO thread whether the item can only be pre-ordered, then looks up
                // the pre-order details. The pair holds that flag and a release date, and it
                // reaches the callback on the main thread.
                itemContext.isOnlyOnPreOrder(siteApiClient).subscribeOn(Schedulers.io())
                    .flatMap { isOnlyOnPreOrder -> itemContext.loadPreOrderDetails(isOnlyOnPreOrder) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { pair, throwable ->

                        val isOnlyOnPreOrder = pair?.first
                        val releaseDate = pair?.second

                        val itemState = model.itemViewState.value
                        // A live event video opens its own details page; any other video opens the
                        // player, starting over when asked.
                        val targetFragment = if (item is LiveEventVideo) {
                            newInstance(ItemContext(item, itemState.contextParent))
                        } else {
                            TvPlaybackFragment(item.id, itemState.contextParent, startOver)
                        }

                        // Navigates only on a definite false. A failed chain has no pair and shows
                        // the load error, and true shows the release date.
                        if (isOnlyOnPreOrder == false) {
                            tvHomeActivity?.navigateToFragment(targetFragment)
                        } else {
                            if (throwable != null) {
                                showCouldNotLoadContentError(this@TvItemDetailsFragment) { }
                            } else {
                                showPreOrderContentNotAvailable(this@TvItemDetailsFragment, releaseDate)
                            }
                        }

                    }.addTo(compositeDisposable)

            }

        }

    }

    override fun onActionClicked(action: Action) {

        if (action is ItemAction.TvCallToAction) {

            when (val cta = action.callToAction) {

                is CallToAction.ResumeWatching -> {
                    // The cast assumes a resume CTA always carries a video context.
                    val video = cta.itemContext.item as OttVideo
                    val itemState = model.itemViewState.value
                    tvHomeActivity?.navigateToFragment(TvPlaybackFragment(video.id, itemState.contextParent))
                }

                is CallToAction.WatchLive -> {
                    startWatching(cta.itemContext)
                }

                is CallToAction.StartWatching -> {
                    startWatching(cta.itemContext)
                }

                is CallToAction.Purchase -> {

                    val productAccessInfo = cta.productAccessInfo

                    val unsentReceipt = VHXApplication.preferences.unsentReceiptData

                    // Purchase goes ahead only when no unsent receipt is stored. Otherwise sign-in
                    // resumes the association of the stored receipt first.
                    if ((unsentReceipt == null || !unsentReceipt.isPending)
                        && VHXApplication.preferences.unsentReceiptData == null
                    ) {

                        // A failed access info load reloads the CTAs. Unavailable products with no
                        // error do nothing.
                        if (productAccessInfo.loadError != null) {
                            // Access info load error
                            refreshActions()
                        } else if (productAccessInfo.isAvailable) {
                            // CallToAction.Purchase
                            model.itemViewState.value.itemContext?.let {
                                tvHomeActivity?.navigateToFragment(
                                    TvodGateFragment.newInstance(it, Screen.COLLECTION_DETAIL)
                                )
                            }
                        }

                    } else {
                        tvHomeActivity?.navigateToFragment(
                            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
                        )
                    }

                }

                is CallToAction.Authenticate -> {
                    tvHomeActivity?.navigateToFragment(
                        AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP, true)
                    )
                }

                is CallToAction.Subscribe -> {
                    // Amazon installs that aren't signed in go to sign-up first; all others go to
                    // the subscription gate.
                    if (VHXApplication.wasInstalledFromAmazon && !VHXApplication.preferences.isLoggedIn) {
                        tvHomeActivity?.navigateToFragment(
                            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP)
                        )
                    } else {
                        tvHomeActivity?.navigateToFragment(SubscriptionGateFragment())
                    }
                }

                is CallToAction.SetReminder -> { /* no-op */
                }

                is CallToAction.HowToWatch -> showTvTvodUnavailableError(this@TvItemDetailsFragment)

                is CallToAction.PreOrdered -> {
                    val product = cta.itemContext.item
                    showPreOrderContentNotAvailable(this@TvItemDetailsFragment, product.releaseDate)
                }

            }

        } else if (action is ItemAction.StartOver) {

            startWatching(action.itemContext, true)

        } else if (action is ItemAction.Trailer) {

            val item = model.itemViewState.value.item
            // Collections and products keep the trailer id in different fields. Any other item, or
            // a missing id, ends the click here.
            val trailerId = (item as? Collection)?.trailerId
                ?: (item as? OTTProduct)?.trailerVideoId
                ?: return

            val itemState = model.itemViewState.value
            tvHomeActivity?.navigateToFragment(TvPlaybackFragment(trailerId, itemState.contextParent))

        } else if (action is ItemAction.MyList) {

            model.toggleMyList()

        } else if (action is ItemAction.Metadata) {

            // The callback gives parent metadata or an error. A metadata holder without
            // interactive metadata shows an error only if loading failed, and items that aren't
            // metadata holders do nothing.
            model.loadParentMetaData { metadata, throwable ->

                val item = model.itemViewState.value.item

                if ((item as? MetadataHolder)?.hasInteractiveMetadata == false && throwable != null) {
                    showCouldNotLoadContentError(this@TvItemDetailsFragment) { }
                } else if (item is MetadataHolder && item.hasInteractiveMetadata) {

                    TvMetadataDialog().apply {

                        // Combines the loaded metadata with the item's own cast, crew, genres and
                        // tags; choosing one entry opens a search for it.
                        this.setMetadata(
                            metadata,
                            item.metadata?.cast,
                            item.metadata?.crew,
                            item.metadata?.genres,
                            item.metadata?.tags
                        )

                        this.setOnItemSelected { searchableMetadata ->
                            startMetadataSearchFragment(searchableMetadata)
                        }

                        this.show(this@TvItemDetailsFragment.childFragmentManager)
                    }

                }

            }

        }

    }

    /**
     * Lazy so that the listener is built with this fragment when onCreate first reads it.
     */
    private val itemClickListener by lazy {
        ItemClickListener(this)
    }

    override fun onHiddenChanged(hidden: Boolean) {

        super.onHiddenChanged(hidden)

        // CTAs and list status may have changed while another screen was on top, so they reload
        // each time the page shows again.
        if (!hidden) {
            refreshActions()
        }

        // Refresh the row items only when the fragment becomes visible.
        pagingAdapter.takeIf { !hidden }?.let { adapter ->

            for (i in 0 until adapter.size()) {

                val row = adapter.get(i)

                if (row is ListRow) {
                    row.adapter?.let { rowAdapter ->
                        rowAdapter.notifyItemRangeChanged(0, rowAdapter.size())
                    }
                }

            }

        }

        // The metadata dialog is a child fragment looked up by its class name tag. Hiding its
        // window with the page and showing it again keeps it open across navigation.
        val metadataDialog = childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as? TvMetadataDialog

        if (hidden) {
            metadataDialog?.dialog?.hide()
        } else {
            metadataDialog?.restoreFocus()
            metadataDialog?.dialog?.show()
        }

        // The live check follows visibility as it follows resume and pause.
        if (hidden) {
            model.stopLiveCheck()
        } else {
            model.startLiveCheck()
        }

    }

    internal fun startMetadataSearchFragment(searchableMetadata: SearchableMetadata) {

        // Endless list builder using search metadata
        val itemContentType = ItemsPagingSourceFactory.ContentType.MetadataSearch(
            searchableMetadata.queryKey,
            searchableMetadata.queryValue
        )

        val metadataTitle = searchableMetadata.queryValue

        // Capitalizes only the first character by the default locale. Example: "drama" becomes
        // "Drama", "Drama" is unchanged, and an empty value stays empty.
        val searchTitle = if (metadataTitle.isNotEmpty()) {
            val firstChar = metadataTitle[0]
            (if (firstChar.isLowerCase()) firstChar.titlecase(Locale.getDefault()) else firstChar.toString()) +
                metadataTitle.substring(1)
        } else {
            metadataTitle
        }

        // The grid is built from the current item context, with the title and the metadata search
        // content type.
        val targetFragment = TvItemsGridFragment.newInstance(
            model.itemViewState.value.itemContext,
            searchTitle,
            Screen.METADATA_SEARCH,
            itemContentType
        )

        tvHomeActivity?.navigateToFragment(targetFragment)

    }

    private fun fetchAndOpenVideo(videoId: Long) {

        // Fetches remotely so the deep-linked video is checked against the server before the
        // player opens; on failure the user stays on the details page.
        BrandInteractor.siteApiClient.video(videoId).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    // Open video player for the specific videoId once the video has been fetched.
                    val itemState = model.itemViewState.value
                    tvHomeActivity?.navigateToFragment(
                        TvPlaybackFragment(videoId, itemState.contextParent)
                    )
                },
                onError = { }
            ).addTo(compositeDisposable)

    }

    /**
     * Does nothing until the view exists and the item has a blurred 16:9 thumbnail.
     */
    internal fun loadBlurredBackground() = backgroundImageView?.let { imageView ->

        model.itemViewState.value.item?.thumbnails?.aspectRatio16by9?.blurred?.let { blurredUrl ->

            fun shouldLoadBgImage() = blurredUrl != imageView.getTag(LOADED_IMAGE_URL)

            // The stored URL tag skips a reload when the same background is asked for again after
            // a state update.
            if (shouldLoadBgImage()) {

                // Balanced by the decrement in either callback of BackgroundRequestListener.
                EspressoIdlingResource.increment()

                imageView.setTag(LOADED_IMAGE_URL, blurredUrl)

                // The application context keeps the request from being bound to this fragment's
                // lifecycle. The placeholder shows until the image cross-fades in over 200 ms.
                GlideApp.with(imageView.context.applicationContext)
                    .load(blurredUrl)
                    .placeholder(ThemeManager.getPlaceholderDrawable(imageView.context))
                    .transition(DrawableTransitionOptions.with { _, _ ->
                        DrawableCrossFadeTransition(CROSS_FADE_DURATION, false)
                    })
                    .addListener(BackgroundRequestListener())
                    .into(imageView)

            }

        }

    }

    inner class BackgroundRequestListener : RequestListener<Drawable> {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean,
        ): Boolean {
            // Clearing the tag lets the next call try the same URL again.
            backgroundImageView?.setTag(LOADED_IMAGE_URL, null)
            EspressoIdlingResource.decrement()
            // Returning false lets Glide go on with its normal failure handling on the target.
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean,
        ): Boolean {
            EspressoIdlingResource.decrement()
            // Returning false lets Glide set the drawable on the image view itself.
            return false
        }

    }

    /**
     * Runs the rows fragment setup each time a RowsSupportFragment is attached, once this fragment
     * is resumed.
     */
    private val onRowsFragmentAttachedListener = FragmentOnAttachListener { _, fragment ->

        if (fragment is RowsSupportFragment) {

            lifecycleScope.launchWhenResumed {
                onRowsFragmentResumed(fragment)
            }

        }

    }

    private fun isDetailsRowCentered(): Boolean {
        val typeName = arguments?.getString("$ITEM.$ITEM_TYPE_ARGUMENT_KEY")
        // Only the two video types count as centered; it matches the check that picks the
        // presenter in onCreate.
        return typeName == OttVideo::class.java.name || typeName == Video::class.java.name
    }

    private fun refreshActions() {
        model.loadCtasAndMyListStatus()
    }

    /**
     * Makes sure startEntranceTransition, and its idling decrement, happen at most once per
     * fragment instance.
     */
    private var entranceTransitionStarted = false

    /** Progress while the item loads; once it has (or failed), the page shows. */
    internal suspend fun refreshItemDetails(state: TvItemDetailsViewModel.TvItemDetailsViewState) {
        // Example: while isLoadingItem is true the progress manager is shown. The first state with
        // it false hides the manager and starts the entrance transition, which also happens when
        // the load failed.
        if (state.isLoadingItem) progressBarManager.show() else progressBarManager.hide()
        if (!state.isLoadingItem && !entranceTransitionStarted) {
            entranceTransitionStarted = true
            startEntranceTransition()
        }
    }

    internal fun backPressed() {
        tvHomeActivity?.onBackPressed()
    }

    /** The message of the error screen: an item the site no longer has, or one that could not load. */
    internal val errorMessageMapper = {
        val notFound = (model.itemViewState.value.error as? HttpException)?.code() == 404
        getString(if (notFound) R.string.tv_details_not_found_error else R.string.general_content_load_title_error)
    }

    /**
     * Asks the view model to load the item again; the results arrive through the state collectors.
     */
    internal fun retry() = model.loadItem()

    private fun onRowsFragmentResumed(fragment: RowsSupportFragment) = RowsFragmentSetup(fragment).setUp()

    /**
     * Looks up this video context's pre-order details, given whether the item is only on
     * pre-order, for the flatMap in startWatching.
     */
    private fun ItemContext<OttVideo>.loadPreOrderDetails(isOnlyOnPreOrder: Boolean) =
        PreorderProductLookup(this, this@TvItemDetailsFragment)(isOnlyOnPreOrder)

    private suspend fun TvItemDetailsViewModel.collectViewState() {
        // A new handler is made each time collection restarts, and every state is passed to it in
        // order.
        val handler = TvItemDetailsStateHandler(this@TvItemDetailsFragment)
        itemViewState.collect { handler.handle(it) }
    }

    /** The rows below, with the header row in front. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun TvItemDetailsViewModel.collectSecondaryState() =
        rows.collect(ItemDetailsHeaderCollector<Row>(FlowCollector { pagingAdapter.submitData(it as PagingData<Row>) }, this))

}
