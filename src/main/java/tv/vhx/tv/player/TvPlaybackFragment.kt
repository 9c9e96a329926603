/*
 * Plays one OTT video at a time on TV inside a Leanback playback fragment, driving a
 * TvPlaybackControlGlue built over the layout's video frame. The view model emits OttVideoInfo
 * values that go to the glue through startPlayback. Glue events come back through a listener that
 * handles previous and next, the subtitle and speed pickers, and errors; error handling may
 * restart playback, force SD quality, show concurrent-viewing or access gates, or pop the
 * fragment. When a video ends with continuous playback on, an up-next row is appended and a
 * ten-second countdown runs before advancing. Ids of videos left through loadVideo are stacked for
 * the previous action.
 */
package tv.vhx.tv.player

import android.graphics.Color
import android.media.MediaCodec
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.PlaybackTransportRowPresenter

import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.ott.live.OttLiveStreamPlaybackFailedException
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttStreamProvider
import com.vimeo.player.ott.models.video.OttVideoInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList
import java.util.Stack

import kotlin.math.max

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.Product
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.showTvConcurrentViewingDialog
import tv.vhx.dialog.showCryptoError
import tv.vhx.dialog.showSubscriptionExpiredMessage
import tv.vhx.dialog.showTvManageDevicesDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.errorResponse
import tv.vhx.extension.isForbiddenException
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.children
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.CardItemDiffCallback
import tv.vhx.tv.adapter.TypedArrayAdapter
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.util.download.isSubtitlesRelated

/**
 * onGenericMotionEvent and dispatchKeyEvent are plain public methods, not fragment callbacks, so
 * they only act when a caller forwards events to them.
 */
class TvPlaybackFragment : PlaybackSupportFragment() {

    /**
     * The adapter's identity is also how the click listener tells the up-next row apart from the
     * transport row.
     */
    private val upNextAdapter: TypedArrayAdapter<CardItem> = TypedArrayAdapter(CardPresenter.getInstance())
    /**
     * Built once and reused, because it is found and removed by identity through indexOf and
     * remove on the rows adapter.
     */
    private val upNextListRow: ListRow by lazy {
        val header = HeaderItem(0, VHXApplication.getString(R.string.item_details_tabs_up_next_text))
        ListRow(header, upNextAdapter)
    }

    /**
     * Kept so that "manage_devices_cancel" can show the same dialog again; set to null after
     * "action_try_again".
     */
    private var concurrentViewingDialog: OttDialog? = null

    /**
     * Null until setupTransportControls runs in onViewCreated; most uses go through ?. so events
     * before then do nothing.
     */
    private var playbackControlsGlue: TvPlaybackControlGlue? = null

    private var upNextCountDown: CountDownTimer? = null
    /**
     * Latch so that a held trigger fires rewind or fast-forward once instead of on every motion
     * event.
     */
    private var gamepadTriggerPressed = false
    /**
     * Set when a gate is shown; onHiddenChanged reads it to recheck access once this fragment
     * becomes visible again.
     */
    private var waitingGateResult = false

    /**
     * The factory gets the arguments bundle written by the companion invoke (video id, context
     * parent, start-over flag).
     */
    private val model by viewModels<TvPlaybackViewModel> { TvPlaybackViewModel.Factory(arguments) }
    /**
     * Holds work tied to the started state (playback starts, the access refresh, device
     * revocation) and is cleared in onStop.
     */
    private val disposables = CompositeDisposable()
    // The video stream subscription, made in onCreate, lasts until onDestroy: onStop clears disposables.
    private val videoInfoDisposables = CompositeDisposable()
    /**
     * Each push is the current video id taken just before another video loads through loadVideo.
     */
    private val videoHistoryBackStack = Stack<Long>()

    /**
     * Looked up in the activity rather than in this fragment's view, on every access; null without
     * an activity or without that view.
     */
    private val liveNotStartedView: TextView?
        get() = activity?.findViewById(R.id.tv_live_message)

    private val playbackControlsListener = object : TvPlaybackControlGlue.Listener {

        override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
            liveNotStartedView?.visibility = if (show) View.VISIBLE else View.GONE
        }

        // Pops straight into model.loadVideo, not this.loadVideo, so the popped id is not pushed
        // back and repeated presses keep walking further back.
        override fun onPreviousMediaAction() {
            videoHistoryBackStack.run {
                if (isNotEmpty()) {
                    pop()?.let(model::loadVideo)
                }
            }
        }

        // Uses this.loadVideo, so the current id is stacked first; does nothing when the up-next
        // list is null or empty.
        override fun onNextMediaAction() {
            model.upNextVideosLiveData.value
                ?.firstOrNull()
                ?.let { loadVideo(it.id) }
        }

        override fun onSubtitlesAction() {
            subtitlesPressed()
        }

        override fun onPlaybackSpeedAction() {
            playbackSpeedPressed()
        }

        // Checked in order: an error response with code 5100, then a forbidden error on the
        // exception or on the player exception wrapped by a live failure, then every other error.
        override fun onError(exception: Exception?) {
            val liveExceptionWrapper = exception as? OttLiveStreamPlaybackFailedException
            val playerException = liveExceptionWrapper?.wrappedPlayerException

            val errorResponse = exception.errorResponse()
            if (errorResponse?.code == 5100) {
                // The limit falls back to 0 when the error response carries no details.
                concurrentViewingDialog = childFragmentManager.showTvConcurrentViewingDialog(errorResponse.details?.limit ?: 0)
            } else if (exception.isForbiddenException() || playerException.isForbiddenException()) {
                val itemContext = model.itemContext ?: return
                // An item without product ids is checked against Branded.productId alone.
                val productIds = itemContext.item.productIds.run {
                    if (isNullOrEmpty()) {
                        listOf(Branded.productId)
                    } else {
                        this
                    }
                }

                // Filled as a side effect of the map below, so the final callback can tell whether
                // the free-tier product was among those fetched.
                val productsCache = mutableListOf<Product>()

                // A failed products fetch becomes an empty list, so the permission refresh still
                // runs; only an error from updateUserPermissions reaches the error branch.
                val request = BrandInteractor.siteApiClient.products(productIds)
                    .map { products ->
                        productsCache.addAll(products)
                        products
                    }
                    .onErrorReturn { listOf() }
                    .flatMap { AccessApiClient.updateUserPermissions() }

                request.subscribe { _, error ->
                    when {
                        error != null -> {
                            AnalyticsClient.logException(error)
                            finishFragment(R.string.general_content_load_title_error)
                        }
                        // Once permissions are refreshed, the same item is reloaded if access now
                        // allows it.
                        AccessController.canWatch(itemContext) -> {
                            model.loadVideo(itemContext.item.id)
                        }
                        else -> {
                            // Otherwise a gate is chosen, passing whether the fetched products
                            // included the free-tier product id.
                            showIasGateIfPossible(productsCache.any { it.id == Branded.freeTierProductId })
                        }
                    }
                }.addTo(disposables)
            } else {
                // While the glue reports a live stream, only errors wrapped in
                // OttLiveStreamPlaybackFailedException go on to be handled.
                if (playbackControlsGlue?.playbackInfo?.isLive == true && liveExceptionWrapper == null) {
                    // ignore any other errors while operating on live streams
                    return
                }

                // For subtitle failures the stored text track id is cleared, so the restart does
                // not select the failing track again, and the current video restarts at the
                // current position; nothing happens without playbackInfo.
                if (exception?.isSubtitlesRelated() == true) {
                    playbackControlsGlue?.playbackInfo
                        ?.let { playbackInfo ->
                            VHXApplication.preferences.textTrackId = null
                            VHXApplication.showToast(R.string.video_player_load_subtitles_error)

                            model.currentVideoInfo?.run {
                                startPlayback(this) { builder ->
                                    builder.setStartPosition(playbackControlsGlue?.currentPosition ?: 0L)
                                }
                            }
                        }
                } else if (exception?.cause is MediaCodec.CryptoException) {
                    // The first CryptoException sets forceSdQuality on OttStreamProvider, not on
                    // this fragment, and restarts at the current position; once the flag is
                    // already set, the error is logged and shown, and the fragment finishes when
                    // the dialog closes.
                    if (!OttStreamProvider.forceSdQuality) {
                        OttStreamProvider.forceSdQuality = true

                        model.currentVideoInfo?.let {
                            startPlayback(it) { builder ->
                                builder.setStartPosition(playbackControlsGlue?.currentPosition ?: 0L)
                            }
                        }
                    } else {
                        AnalyticsClient.logException(exception)
                        (exception?.cause as? MediaCodec.CryptoException)?.let {
                            showCryptoError(it) { finishFragment() }
                        } ?: finishFragment(R.string.video_player_drm_unknown_error_description_text)
                    }
                } else {
                    // Any other error is logged and the fragment pops with the generic load error
                    // toast.
                    AnalyticsClient.logException(exception)
                    unrecoverableError()
                }
            }
        }
    }

    /**
     * Previous is offered while the history stack is non-empty; next while the model reports
     * up-next content.
     */
    private val playbackControlsInfoProvider = object : TvPlayerAdapter.InfoProvider {
        override fun hasPreviousMedia(): Boolean = !videoHistoryBackStack.isEmpty()
        override fun hasNextMedia(): Boolean = model.hasUpNext
    }

    private val playerCallback = object : PlaybackGlue.PlayerCallback() {
        override fun onPlayCompleted(glue: PlaybackGlue?) {
            super.onPlayCompleted(glue)
            // Natural completion decides between the up-next row and leaving.
            notifyVideoEnded()
        }
    }

    /**
     * Every emission starts playback; the start-over flag is false when arguments or the key are
     * missing.
     */
    private val videoInfoConsumer = Consumer<OttVideoInfo> {
        startPlayback(it) { builder ->
            builder.setStartOver(arguments?.getBoolean(PLAYBACK_START_OVER) == true)
        }
    }

    /**
     * An error ends the video info subscription, so the fragment logs it and pops instead of
     * waiting for more emissions.
     */
    private val throwableConsumer = Consumer<Throwable> {
        AnalyticsClient.logException(it)
        unrecoverableError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backgroundType = PlaybackSupportFragment.BG_LIGHT

        // Clicks on rows other than the up-next row are ignored here.
        setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, row ->
            if ((row as? ListRow)?.adapter == upNextAdapter) {
                (item as? CardItem.Item)?.let { loadVideo(it.itemContext.item.id) }
            }
        })

        // Delivered on the main thread because startPlayback works on the glue and its views.
        model.videoInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(videoInfoConsumer, throwableConsumer)
            .addToContainer(videoInfoDisposables)

        // Registered in onCreate with this fragment as lifecycle owner, so results from child
        // dialogs arrive only while it is at least started.
        setFragmentResultListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_tv_playback, container, false)

        // Leanback's own playback view is built here and then nested inside this layout's
        // container.
        val superView = super.onCreateView(inflater, container, savedInstanceState)
        superView?.run {
            superView.findViewById<View>(R.id.playback_controls_dock)?.let { controlsDock ->
                (superView as? ViewGroup)?.run {
                    // Example: with the dock at index 3 the bar goes in at 2, ahead of the child
                    // that was there, so it draws beneath that child and the dock. With the dock
                    // at 0, index - 1 would be -1, which addView treats as appending on top, so it
                    // is clamped to 0.
                    val index = indexOfChild(controlsDock)
                    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleLarge).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        visibility = View.INVISIBLE
                    }
                    addView(progressBar, max(0, index - 1))

                    // progressBarManager then shows and hides this bar instead of a default one.
                    progressBarManager.setProgressBarView(progressBar)
                }
            }
        }

        // If the container is missing, Leanback's view is never attached, but the root is still
        // returned.
        root.findViewById<FrameLayout>(R.id.tv_playback_fragment_container)?.run {
            if (superView != null) {
                addView(superView)
            }
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the view to exist, so it runs after super.onViewCreated.
        setupTransportControls()

        (adapter as? ArrayObjectAdapter)?.run {
            (presenterSelector as? ClassPresenterSelector)?.run {
                // The up-next row renders through NoShadowListRowPresenter, only if the rows
                // adapter is an ArrayObjectAdapter with a ClassPresenterSelector.
                addClassPresenter(ListRow::class.java, NoShadowListRowPresenter.getInstance())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen stays on only while resumed; onPause clears the flag.
        activity?.window?.addFlags(FLAG_KEEP_SCREEN_ON)
        // Restores the position saved in onStop and starts again, unless already playing; the work
        // is tied to disposables.
        playbackControlsGlue?.let { controls ->
            val wasPlaying = controls.isPlaying
            if (!wasPlaying) {
                controls.restorePositionAndStartPlayback()?.addTo(disposables)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.window?.clearFlags(FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()
        // Clearing first cancels pending error handling, playback starts and device revocation
        // before the position is saved and playback stops.
        disposables.clear()
        upNextCountDown?.cancel()
        playbackControlsGlue?.savePositionAndStopPlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoInfoDisposables.clear()
    }

    /**
     * After a gate returns, access is checked again: if the item can now be watched it reloads and
     * every up-next card is rebound; otherwise the fragment pops.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && waitingGateResult) {
            waitingGateResult = false

            val itemContext = model.itemContext
            if (itemContext != null && AccessController.canWatch(itemContext)) {
                model.loadVideo(itemContext.item.id)
                upNextAdapter.notifyItemRangeChanged(0, upNextAdapter.size())
            } else {
                finishFragment()
            }
        }
    }

    /**
     * Skips the super call when the value is unchanged, so repeated calls, such as one per video
     * end from showUpNextRow, do nothing.
     */
    override fun setControlsOverlayAutoHideEnabled(enabled: Boolean) {
        if (enabled != isControlsOverlayAutoHideEnabled) {
            super.setControlsOverlayAutoHideEnabled(enabled)
        }
    }

    /**
     * Builds the glue over R.id.video_frame, or keeps the existing one if the view is created
     * again; without a view or that frame the fragment pops with an error.
     */
    private fun setupTransportControls() {
        view?.run {
            findViewById<FrameLayout>(R.id.video_frame)?.let {
                val playerAdapter = TvPlayerAdapter(it, playbackControlsInfoProvider)
                playbackControlsGlue = playbackControlsGlue ?: TvPlaybackControlGlue(it, playbackControlsListener, playerAdapter).apply {
                    addPlayerCallback(playerCallback)
                    host = PlaybackSupportFragmentGlueHost(this@TvPlaybackFragment)
                    // Auto-hide starts enabled; showUpNextRow turns it off while the up-next row
                    // is shown.
                    host.isControlsOverlayAutoHideEnabled = true
                    (playbackRowPresenter as? PlaybackTransportRowPresenter)?.run {
                        secondaryProgressColor = Color.BLUE
                    }
                    playWhenPrepared()
                }

                return
            }
        }

        unrecoverableError()
    }

    /**
     * Needs text tracks from both playbackInfo and the glue. Pauses if playing, opens the picker,
     * and resumes on dismiss only if it had been playing.
     */
    private fun subtitlesPressed() {
        playbackControlsGlue?.run {
            playbackInfo?.textTracks?.let { trackList ->
                textTracks?.let { textTracks ->
                    val wasPlaying = isPlaying
                    if (wasPlaying) {
                        pause()
                    }

                    // One label per track, even a repeated one, so the index the picker returns is
                    // that of textTracks and is passed directly to selectTextTrack.
                    val textTrackNames = textTracks.map { it.label }
                    // The first closed-caption track, if any, goes with the full track list to
                    // resolve the stored selection into a language code.
                    val cc = textTracks.firstOrNull { it.isClosedCaption }
                    val selectedTrackId = VHXApplication.preferences.getTextTrackId(trackList, cc)
                    // -1 when no track's language code matches, and that value is passed on as the
                    // current index.
                    val trackIndex = textTracks.indexOfFirst { it.languageCode == selectedTrackId }

                    val textTracksSelector = TvSubtitlePickerFragment().apply {
                        arguments = Bundle().apply {
                            putInt("current_text_track_index", trackIndex)
                            putStringArrayList("text_track_array", ArrayList(textTrackNames))
                        }
                        setSubtitleSelectedListener { index ->
                            val track = textTracks.getOrNull(index)
                            // The preference stores a language code; an index past the list stores
                            // null.
                            VHXApplication.preferences.textTrackId = track?.languageCode
                            playbackControlsGlue?.selectTextTrack(index)
                        }
                        setOnDismissListener {
                            if (wasPlaying) {
                                playbackControlsGlue?.play()
                            }
                        }
                    }

                    // Both pickers are added to the parent fragment manager in
                    // R.id.guided_step_picker_container.
                    GuidedStepSupportFragment.add(parentFragmentManager, textTracksSelector, R.id.guided_step_picker_container)
                }
            }
        }
    }

    /**
     * Same pause-and-resume pattern as the subtitle picker; a chosen speed is applied to the glue
     * and saved as the preference.
     */
    private fun playbackSpeedPressed() {
        val wasPlaying = playbackControlsGlue?.isPlaying == true
        if (wasPlaying) {
            playbackControlsGlue?.pause()
        }

        val playbackSpeedPicker = TvPlaybackSpeedPickerFragment().apply {
            setPlaybackSpeedSelectedListener { speed ->
                playbackControlsGlue?.setPlaybackSpeed(speed.value)
                VHXApplication.preferences.playbackSpeed = speed
            }
            setOnDismissListener {
                if (wasPlaying) {
                    playbackControlsGlue?.play()
                }
            }
        }

        GuidedStepSupportFragment.add(parentFragmentManager, playbackSpeedPicker, R.id.guided_step_picker_container)
    }

    private fun startPlayback(video: OttVideoInfo, block: ((PlaybackInfo.Builder) -> Unit)? = null) {
        // The builder block sets options such as start position or start over; with no glue this
        // does nothing.
        playbackControlsGlue?.startPlayback(video, block)?.addTo(disposables)
    }

    private fun notifyVideoEnded() {
        // The up-next row needs both up-next content and the continuous-playback preference;
        // otherwise the fragment pops with no toast.
        if (model.hasUpNext && VHXApplication.preferences.continuousPlayback) {
            showUpNextRow()
        } else {
            finishFragment()
        }
    }

    private fun loadVideo(id: Long) {
        (adapter as? ArrayObjectAdapter)?.remove(upNextListRow)
        videoHistoryBackStack.push(model.currentVideoId)

        model.loadVideo(id)
    }

    private fun finishFragment(toastMessageRes: Int? = null) {
        // The toast only shows when the pop actually removed something.
        if (parentFragmentManager.popBackStackAllowingStateLoss()
            && toastMessageRes != null)
        {
            VHXApplication.showToast(toastMessageRes)
        }
    }

    /**
     * Example paths: logged in with sign-up disabled shows the expired message; logged in for the
     * free tier shows nothing; logged in otherwise gets SubscriptionGateFragment; logged out with
     * sign-up disabled and no restore button gets sign-in; logged out and not free tier gets the
     * roadblock; logged out for the free tier otherwise gets sign-up.
     */
    private fun showIasGateIfPossible(forFreeTier: Boolean) {
        if (VHXApplication.preferences.isLoggedIn && Branded.disableSignUp) {
            childFragmentManager.showSubscriptionExpiredMessage { finishFragment() }
            return
        }

        val gateFragment: GateFragment = if (VHXApplication.preferences.isLoggedIn) {
            if (forFreeTier) {
                // Returns before waitingGateResult is set, so onHiddenChanged will not recheck
                // access.
                return
            }
            SubscriptionGateFragment()
        } else if (Branded.disableSignUp && !Branded.hasRestoreButton) {
            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN, forFreeTier)
        } else if (!forFreeTier) {
            RoadblockGateFragment()
        } else {
            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP, forFreeTier)
        }

        (activity as? TvHomeActivity)?.navigateToFragment(gateFragment)
        waitingGateResult = true
    }

    /**
     * Nothing happens when the up-next live data holds no value.
     */
    private fun showUpNextRow() {
        val items = model.upNextVideosLiveData.value
            ?.map { CardItem.Item(ItemContext<Item>(it)) }

        items?.run {
            upNextAdapter.setItems(this, CardItemDiffCallback)

            (adapter as? ArrayObjectAdapter)?.run {
                // The row is appended at the end only if absent, so a second video end reuses the
                // same position.
                var position = indexOf(upNextListRow)
                if (position == -1) {
                    position = size()
                    add(position, upNextListRow)
                }

                setSelectedPosition(position)
                showControlsOverlay(true)
                // Controls stay on screen so the countdown in the row header stays visible.
                setControlsOverlayAutoHideEnabled(false)

                startContinuousPlaybackCountDown()
            }
        }
    }

    private fun startContinuousPlaybackCountDown() {
        upNextCountDown?.cancel()
        // Ten seconds in total, ticking about once per second; each tick rewrites the row header.
        upNextCountDown = object : CountDownTimer(10000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors, so 4,990 ms left shows 4; exactly 1 picks the singular
                // string.
                val seconds = (millisUntilFinished / 1000).toInt()
                val unit = if (seconds == 1) {
                    getString(R.string.video_player_continuous_playback_remaining_time_text, seconds.toString())
                } else {
                    getString(R.string.video_player_continuous_playback_remaining_time_plural_text, seconds.toString())
                }
                val title = "${VHXApplication.getString(R.string.video_player_continuous_playback_message_text)} $unit"
                setUpNextRowTitle(title)
            }

            override fun onFinish() {
                // When the countdown runs out, the glue is asked to move to the next media.
                playbackControlsGlue?.next()
            }
        }

        // This listener should only be active during the upNextCountDown.
        setOnItemViewSelectedListener(OnItemViewSelectedListener { _, item, _, _ ->
            if (item != null && item != upNextAdapter.items.firstOrNull()) {
                // Selecting anything other than the first up-next card cancels the countdown,
                // restores the plain header, and removes this listener.
                upNextCountDown?.let {
                    it.cancel()
                    setUpNextRowTitle(VHXApplication.getString(R.string.item_details_tabs_up_next_text))
                }

                setOnItemViewSelectedListener(null)
                upNextCountDown = null
            }
        })

        upNextCountDown?.start()
    }

    private fun setUpNextRowTitle(title: String) {
        // The header is replaced rather than edited, then the row is notified with the
        // "UpdateRowTitle" payload.
        upNextListRow.headerItem = HeaderItem(0, title)
        val rowIndex = (adapter as? ArrayObjectAdapter)?.indexOf(upNextListRow) ?: -1
        if (rowIndex >= 0) {
            // Posted to the main thread rather than issued inline, so the notification runs after
            // the current call returns.
            AndroidSchedulers.mainThread().scheduleDirect {
                adapter?.notifyItemRangeChanged(rowIndex, 1, "UpdateRowTitle")
            }
        }
    }

    private fun unrecoverableError() {
        finishFragment(R.string.general_content_load_title_error)
    }

    /**
     * Results come from the concurrent-viewing and manage-devices dialogs, keyed by
     * "concurrent_action_key".
     */
    private fun setFragmentResultListeners() {
        childFragmentManager.setFragmentResultListener(
            "concurrent_view",
            this
        ) { _, bundle: Bundle ->
            bundle.getString("concurrent_action_key")?.let { action ->
                when (action) {
                    "action_try_again" -> {
                        model.currentVideoInfo?.let {
                            // Retries with no builder block, so no start position or start-over
                            // option is set.
                            startPlayback(it)
                        }
                        concurrentViewingDialog = null
                    }
                    "action_manage_devices" -> {
                        childFragmentManager.showTvManageDevicesDialog()
                    }
                    "manage_devices_cancel" -> {
                        concurrentViewingDialog?.show(childFragmentManager, "ManageDevicesDialog")
                    }
                    "manage_devices_signed_out" -> {
                        // A progress dialog covers revocation of the other devices' tokens;
                        // cancelling it pops this fragment, and success shows a toast.
                        OttDialog.newInstance()
                            .showProgress()
                            .setOnCancelListener {
                                finishFragment()
                            }
                            .let { progressDialog ->
                                AccessApiClient.revokeOtherDevicesToken()
                                    .doOnSubscribe {
                                        activity?.run {
                                            // On subscribe, the top child back stack entry is
                                            // popped before the spinner shows.
                                            childFragmentManager.popBackStack()
                                            progressDialog.show(childFragmentManager, "ManageDevicesSpinner")
                                        }
                                    }
                                    .subscribeBy(
                                        onSuccess = {
                                            progressDialog.dismiss()
                                            VHXApplication.showToast(R.string.video_player_concurrent_viewing_manage_devices_success_text)
                                        },
                                        onError = {
                                            progressDialog.dismiss()

                                            val instance = OttDialog.newInstance(
                                                messageRes = R.string.video_player_concurrent_viewing_manage_devices_error_text
                                            )
                                            activity?.run {
                                                // With no activity, the error dialog is skipped and
                                                // the fragment pops instead.
                                                instance.showAllowingStateLoss(childFragmentManager, null)
                                            } ?: finishFragment()
                                        }
                                    )
                            }.addTo(disposables)
                    }
                    "action_cancel" -> {
                        finishFragment()
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun showControlsOverlay(runAnimation: Boolean) {
        // Also shows nothing while the glue is null, since null == false is false.
        if (playbackControlsGlue?.suppressShowControls == false) {
            super.showControlsOverlay(runAnimation)
        }
    }

    /**
     * Hysteresis between 0.45 and 0.5: left at 0.6 rewinds and latches; 0.48 is unhandled; both
     * triggers below 0.45 reset the latch. When both triggers are past 0.5, left is checked first.
     */
    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        val leftTriggerValue = event?.getAxisValue(MotionEvent.AXIS_LTRIGGER) ?: 0f
        val rightTriggerValue = event?.getAxisValue(MotionEvent.AXIS_RTRIGGER) ?: 0f

        return when {
            leftTriggerValue > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed -> {
                playbackControlsGlue?.rewind()
                gamepadTriggerPressed = true
                true
            }
            rightTriggerValue > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed -> {
                playbackControlsGlue?.fastForward()
                gamepadTriggerPressed = true
                true
            }
            leftTriggerValue < GAMEPAD_TRIGGER_INTENSITY_OFF && rightTriggerValue < GAMEPAD_TRIGGER_INTENSITY_OFF -> {
                gamepadTriggerPressed = false
                true
            }
            else -> false
        }
    }

    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // While an ad is showing, a confirm key clicks the ad's skip button inside the ad WebView
        val playbackControlsGlue = playbackControlsGlue
        val playerAdapter = playbackControlsGlue?.playerAdapter
        val isDisplayingAd = playbackControlsGlue?.isDisplayingAd ?: false

        // A null event counts as not a confirm key, because its key code is null.
        val isConfirmKey = event.isConfirmKey()

        // Only with the overlay hidden, so confirm presses on visible controls still reach them.
        val isAdSkipButtonFocused = isDisplayingAd && !isControlsOverlayVisible && isConfirmKey

        if (isAdSkipButtonFocused) {
            (playerAdapter?.customAdControlsContainer?.children()?.firstOrNull() as? WebView)?.loadUrl(CLICK_SKIP_BUTTON_WORKAROUND_JS)
        }

        // Returns true only when the event was used to click skip.
        return isAdSkipButtonFocused
    }

    private fun KeyEvent?.isConfirmKey(): Boolean {
        val keyCode = this?.keyCode
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    }

    companion object {
        const val VIDEO_ID_EXTRA = "TvPlaybackFragment.videoId"
        const val CONTEXT_PARENT_EXTRA = "TvPlaybackFragment.contextParent"
        const val PLAYBACK_START_OVER = "TvPlaybackFragment.PlaybackStartOver"

        private const val GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f
        private const val GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f
        private const val CLICK_SKIP_BUTTON_WORKAROUND_JS =
            "javascript:try{" +
                    " document.getElementsByClassName(\"videoAdUiSkipButton\")[0]" +
                    ".click();" +
                    " } catch (e) {}"

        /**
         * Lets callers write TvPlaybackFragment(videoId, contextParent, startOver) with the
         * arguments bundle already filled; contextParent may be null.
         */
        operator fun invoke(videoId: Long, contextParent: ContextParent? = null, startOver: Boolean = false): TvPlaybackFragment {
            val fragment = TvPlaybackFragment()
            val bundle = Bundle().apply {
                putLong(VIDEO_ID_EXTRA, videoId)
                putParcelable(CONTEXT_PARENT_EXTRA, contextParent)
                putBoolean(PLAYBACK_START_OVER, startOver)
            }

            fragment.arguments = bundle

            return fragment
        }
    }
}
