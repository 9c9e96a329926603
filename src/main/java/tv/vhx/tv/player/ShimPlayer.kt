package tv.vhx.tv.player
import io.reactivex.Single
import tv.vhx.util.Preferences
import tv.vhx.api.client.remote.AccessApiClient
val Preferences.continuousPlayback: Boolean get() = true
fun AccessApiClient.revokeOtherDevicesToken(): Single<Unit> = Single.just(Unit)
