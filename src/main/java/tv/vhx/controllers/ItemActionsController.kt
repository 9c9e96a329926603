/*
 * Decides which actions an item's options offer and carries them out. The static list depends on
 * sign-in state and on the item's kind. `performAction` runs my-list and continue-watching changes
 * as server requests, reporting to `onAction` only after success, and reports download, share and
 * reminder at once. A download without watch access goes to `onAccessDenied`, or else GateAction
 * picks a gate that the hosting NavigationController opens. All pending requests live in one
 * CompositeDisposable that `destroy` clears.
 */
package tv.vhx.controllers

import android.content.Context
import android.content.Intent
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.extension.getAsActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.manager.DLManager

/** The actions on an item that its options offer; a viewer without access is led to the gate of the screen [screenProvider] names. */
class ItemActionsController(private val screenProvider: () -> Screen) {

    enum class Action { MY_LIST, DOWNLOAD, SET_REMINDER, SHARE, REMOVE }

    companion object {
        /**
         * What the item allows: my list (a video or a non-category collection, signed in), download (a video on demand),
         * set reminder (an upcoming live video), share (all but categories), remove (from continue watching).
         */
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> {
            val item = itemContext.item
            val video = item as? OttVideo
            val isCategory = (item as? Collection)?.type == CollectionType.CATEGORY
            // REMOVE is offered only when the parent's id equals the continue-watching list id
            // (-2); signed out, `withResumeManager` yields null, so it is never offered then.
            return listOfNotNull(
                Action.MY_LIST.takeIf { VHXApplication.preferences.isLoggedIn && (video != null || item is Collection && !isCategory) },
                Action.DOWNLOAD.takeIf { video?.isLiveVideo == false },
                Action.SET_REMINDER.takeIf { video?.liveStatus == LiveStatus.PENDING && video.scheduledAt != null },
                Action.SHARE.takeIf { !isCategory },
                Action.REMOVE.takeIf { itemContext.parent?.let { p -> p.id == UserController.withResumeManager { it.collection.id } } == true },
            )
        }
    }

    /**
     * Holds the server and gate requests so that `destroy` can cancel them together.
     */
    private val disposables = CompositeDisposable()

    /** Does [action] on the item; [onAction] follows once it is done, [onAccessDenied] (else the gate) when the viewer lacks access. */
    fun performAction(
        context: Context,
        itemContext: ItemContext<*>,
        action: Action,
        onAction: ((Action) -> Unit)?,
        onAccessDenied: ((AccessResult.AccessDenied) -> Unit)?,
    ) {
        val item = itemContext.item
        val api = RestClient.apiServices
        when (action) {
            // Asks whether the item is already in my list and removes it if so, otherwise adds it;
            // the early return means `onAction` runs only from `done`, after the request succeeds.
            Action.MY_LIST -> return BrandInteractor.siteApiClient.myList().contains(item.id)
                .flatMapCompletable { if (it) api.removeFromMyList(item.id) else api.addToMyList(item.id) }
                .done(action, onAction)
            Action.REMOVE -> return api.removeFromContinueWatching(item.id).done(action, onAction)
            // The item must be an OttVideo here; `getUnlockedActions` offers DOWNLOAD only for
            // videos, and the cast throws for anything else. A denied check returns before
            // `onAction`.
            Action.DOWNLOAD -> when (val access = AccessController.checkWatch(itemContext)) {
                is AccessResult.AccessDenied -> return denied(context, access, onAccessDenied)
                else -> DLManager.toggle(item as OttVideo)
            }
            Action.SHARE -> context.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.title), null)
            )
            Action.SET_REMINDER -> SetReminderController(context).forItem(itemContext)
        }
        // Reached only by DOWNLOAD with access, SHARE and SET_REMINDER, which report right after
        // they are started.
        onAction?.invoke(action)
    }

    /**
     * Clearing cancels every pending request while leaving the controller usable for later
     * actions.
     */
    fun destroy() = disposables.clear()

    private fun Completable.done(action: Action, onAction: ((Action) -> Unit)?) {
        // Results are handled on the main thread; an error is only logged and `onAction` is not
        // called.
        observeOn(AndroidSchedulers.mainThread()).subscribeBy(AnalyticsClient::logException) { onAction?.invoke(action) }.addTo(disposables)
    }

    private fun denied(context: Context, accessDenied: AccessResult.AccessDenied, onAccessDenied: ((AccessResult.AccessDenied) -> Unit)?) {
        // A caller-supplied handler replaces the gate navigation entirely.
        if (onAccessDenied != null) return onAccessDenied(accessDenied)
        // The gate lookup fails when no product qualifies, for example when none is a subscription
        // or TVOD product; the error is only logged. Navigation happens only when the Context's
        // activity is a NavigationController, and `screenProvider` is read at that moment.
        GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(AnalyticsClient::logException) {
                (context.getAsActivity() as? NavigationController)?.navigateTo(GateActionRouter(screenProvider()).getTargetFor(it))
            }.addTo(disposables)
    }
}
