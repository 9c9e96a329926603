/*
 * Applies each details view state to the fragment: reloads the blurred background, refreshes
 * details asynchronously and updates the overview row when ready. A live status rewrites the first
 * card of the latest-live-event row and, for viewers who can watch, the overview row's watch-live
 * control. Last, errors map to a geo-block dialog, an error screen with retry, or removal of that
 * screen.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.showGeoBlockedError
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.LatestLiveEventVideoRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

internal class TvItemDetailsStateHandler(private val fragment: TvItemDetailsFragment) {

    fun handle(state: TvItemDetailsViewModel.TvItemDetailsViewState) = with(fragment) {

        loadBlurredBackground()

        // Launched in the view lifecycle scope so the refresh is cancelled with the view; it runs
        // asynchronously, so the steps below do not wait for it.
        viewLifecycleOwner.lifecycleScope.launch {
            refreshItemDetails(state)
        }

        // Only done with a CTA list present and after the entrance transition has ended.
        if (state.ctaList != null && entranceTransitionEnded) {
            updateItemDetailsOverviewRow(state)
        }

        state.latestVideoLiveStatus?.let { liveStatus ->
            (pagingAdapter.items
                .find { it is LatestLiveEventVideoRow } as? LatestLiveEventVideoRow)
                ?.adapter
                ?.let { rowAdapter ->
                    ((rowAdapter[0] as? CardPresenter.CardItem.Item)
                        ?.itemContext
                        ?.item as? Video)
                        ?.let { video ->
                            video.id = liveStatus.latestVideoId
                            video.liveStatus = liveStatus.liveStatus
                            // The video was mutated in place above; the card is then copied around
                            // it and replaced at index 0 so the adapter sees a new item at that
                            // position.
                            val item = (rowAdapter[0] as CardPresenter.CardItem.Item).copy(
                                itemContext = ((rowAdapter[0] as CardPresenter.CardItem.Item).itemContext as ItemContext<Item>).copy(item = video)
                            )
                            (rowAdapter as ArrayObjectAdapter).replace(0, item)

                            state.itemContext?.let { context ->
                                if (AccessController.canWatch(context)) {
                                    // The control is marked live only when the status is STARTED.
                                    itemDetailsOverviewRow?.updateWatchLive(
                                        ItemContext<Item>(video, state.item?.let { ContextParent.from(it) }),
                                        video.liveStatus == LiveStatus.STARTED
                                    )
                                }
                            }
                        }
                }
        }

        // While the item is still loading, errors are only handled if an error screen is already shown
        if (!state.isLoadingItem || childFragmentManager.fragments.any { it is TvErrorFragment }) {
            // Geo-blocking takes precedence over other errors; the context parent is sent only for
            // OttVideo items.
            if (state.error.isGeoBlockingException()) {
                AnalyticsClient.sendScreenEvent(
                    Screen.UNAVAILABLE_GEOBLOCKED,
                    state.item?.id,
                    AnalyticsItemType.Video,
                    if (state.contextParent !== null && state.item is OttVideo) {
                        state.contextParent
                    } else null
                )
                showGeoBlockedError {
                    backPressed()
                }
            } else if (state.error != null) {
                showErrorFragment(
                    R.id.layout_container,
                    errorMapper = errorMessageMapper,
                    retry = { retry() }
                )
            } else {
                // No error: any error screen already shown is removed.
                removeErrorFragment(null)
            }
        }
    }
}
