package tv.vhx.tv.player
import io.reactivex.Single
import tv.vhx.util.Branded
import tv.vhx.util.Preferences
import tv.vhx.api.client.remote.AccessApiClient
val Preferences.continuousPlayback: Boolean get() = true
val Branded.disableSignUp: Boolean get() = false
val Branded.hasRestoreButton: Boolean get() = true
fun AccessApiClient.revokeOtherDevicesToken(): Single<Unit> = Single.just(Unit)
