package tv.vhx.util.download.manager

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.DownloadStatus
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The videos kept for watching offline: their files are downloaded one at a time into the app's storage, on Wi-Fi only when the viewer asks so. */
object DLManager {

    private val statuses = ConcurrentHashMap<Long, DownloadStatus>()
    private val calls = ConcurrentHashMap<Long, Call<ResponseBody>>()
    private val executor = Executors.newSingleThreadExecutor()

    fun file(videoId: Long) = File(VHXApplication.context.filesDir, "downloads/$videoId")

    fun status(item: Item): Single<DownloadStatus> = Single.fromCallable { statusOf(item.id) }

    /** A downloaded file counts as completed; a video never started has none. */
    fun statusOf(videoId: Long): DownloadStatus = statuses[videoId] ?: if (file(videoId).exists()) DownloadStatus.COMPLETED else DownloadStatus.NONE

    /** Starts the video's download; stops it while it runs or waits; removes a downloaded file. */
    fun toggle(video: OttVideo) {
        when (statusOf(video.id)) {
            DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS, DownloadStatus.WAITING_CONNECTION -> {
                statuses[video.id] = DownloadStatus.STOPPED
                calls.remove(video.id)?.cancel()
            }
            DownloadStatus.COMPLETED -> {
                file(video.id).delete()
                statuses.remove(video.id)
            }
            else -> start(video.id)
        }
    }

    /** The connection or the Wi-Fi-only setting changed: the downloads waiting for a connection start where they may. */
    fun notifyConnectionOrSettingsChanged() = statuses.filterValues { it == DownloadStatus.WAITING_CONNECTION }.keys.forEach(::start)

    private fun start(videoId: Long) {
        if (VHXApplication.preferences.syncOverWifiOnly && !isOnWifi()) {
            statuses[videoId] = DownloadStatus.WAITING_CONNECTION
            return
        }
        statuses[videoId] = DownloadStatus.QUEUED
        executor.execute { download(videoId) }
    }

    private fun download(videoId: Long) {
        if (statuses[videoId] != DownloadStatus.QUEUED) return
        statuses[videoId] = DownloadStatus.STARTING
        val call = RestClient.apiServices.download(videoId).also { calls[videoId] = it }
        try {
            val response = call.execute()
            if (!response.isSuccessful) throw HttpException(response)
            statuses[videoId] = DownloadStatus.IN_PROGRESS
            val part = File(file(videoId).path + ".part").apply { parentFile!!.mkdirs() }
            response.body()!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(file(videoId))
            statuses.remove(videoId)
        } catch (e: Exception) {
            if (statuses[videoId] != DownloadStatus.STOPPED) statuses[videoId] = DownloadStatus.FAILED
            AnalyticsClient.logException(e)
        } finally {
            calls.remove(videoId)
        }
    }

    private fun isOnWifi(): Boolean = VHXApplication.context.getSystemService(ConnectivityManager::class.java)!!.let {
        it.getNetworkCapabilities(it.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
