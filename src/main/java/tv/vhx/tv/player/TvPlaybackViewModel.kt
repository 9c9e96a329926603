/*
 * Turns requested video ids into loaded video infos. Each id pushed through loadVideo fetches the
 * video and its play states together, and every info emitted updates the current info, the item
 * context and the up-next list. Nothing loads until something subscribes to videoInfoObservable,
 * and switchMapSingle drops a pending load once a newer id arrives. The up-next list is loaded
 * apart from the video and posted to LiveData, and its subscriptions are disposed when the model
 * is cleared.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.OttVideoInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The video the TV player plays, loaded through the API with the position its play state
 * resumes at, and the videos after it in its collection: the row it was opened from, else its own.
 */
class TvPlaybackViewModel(videoId: Long, private val contextParent: ContextParent?) : ViewModel() {

    /**
     * It starts with the constructor's id, so currentVideoId is non-null from creation and a new
     * subscriber starts loading that id at once.
     */
    private val videoIds = BehaviorSubject.createDefault(videoId)
    private val upNextVideos = MutableLiveData<List<OttVideo>>(emptyList())
    private val disposables = CompositeDisposable()

    val upNextVideosLiveData: LiveData<List<OttVideo>> = upNextVideos
    val hasUpNext: Boolean get() = !upNextVideos.value.isNullOrEmpty()
    val currentVideoId: Long get() = videoIds.value!!

    var currentVideoInfo: OttVideoInfo? = null
        private set
    var itemContext: ItemContext<*>? = null
        private set

    /**
     * The resume position is in milliseconds, taken from the first play state unless that state is
     * completed. For example, 95 s gives 95000, while a completed state or no state gives 0.
     */
    val videoInfoObservable: Observable<OttVideoInfo> = videoIds.switchMapSingle { id ->
        BrandInteractor.siteApiClient.video(id).get().zipWith(RestClient.apiServices.playStates(id)) { video, states ->
            OttVideoInfo(video, states.firstOrNull()?.takeUnless { it.completed }?.timeCodeInSeconds?.times(1000) ?: 0)
        }
    }.doOnNext { info ->
        currentVideoInfo = info
        itemContext = ItemContext(info.video, contextParent)
        loadUpNext(info.video)
    }

    fun loadVideo(id: Long) = videoIds.onNext(id)

    private fun loadUpNext(video: OttVideo) {
        // The list is emptied first, so the previous video's list never shows while the new one
        // loads, and it stays empty when no collection is found.
        upNextVideos.postValue(emptyList())
        // The collection the player was opened from wins over the video's canonical one; with
        // neither, it returns early.
        val collectionId = (contextParent as? ContextParent.Collection)?.id ?: video.canonicalCollectionId ?: return
        // This takes the first page of up to 50 items and keeps only the videos after this one.
        // With A, B, C and B playing, the list is [C]; a video missing from the page empties the
        // list, since dropWhile drops everything.
        Single.fromPublisher(BrandInteractor.siteApiClient.collection(collectionId).items(1, UP_NEXT_PAGE_SIZE, true))
            .map { page -> page.items.filterIsInstance<OttVideo>().dropWhile { it.id != video.id }.drop(1) }
            .subscribe(upNextVideos::postValue, AnalyticsClient::logException)
            .addTo(disposables)
    }

    /**
     * Only the up-next loads are held in disposables; subscriptions to videoInfoObservable are not
     * disposed here.
     */
    override fun onCleared() = disposables.clear()

    /**
     * Without arguments the id is 0 and the parent is null.
     */
    class Factory(private val arguments: Bundle?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvPlaybackViewModel(
            arguments?.getLong(TvPlaybackFragment.VIDEO_ID_EXTRA) ?: 0,
            arguments?.getParcelable(TvPlaybackFragment.CONTEXT_PARENT_EXTRA),
        ) as T
    }

    private companion object {
        const val UP_NEXT_PAGE_SIZE = 50
    }
}
