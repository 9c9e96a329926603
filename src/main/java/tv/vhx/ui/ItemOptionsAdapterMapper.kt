/*
 * Builds the options adapter for the item actions dialog from a download status. The item, its
 * context parent, the allowed actions and the dialog are fixed at construction, and each status
 * passed in gets an adapter that also carries a my-list membership check.
 */
package tv.vhx.ui

import com.vimeo.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.controllers.UserController
import tv.vhx.ui.ItemActionsDialog.DialogAction
import tv.vhx.ui.ItemActionsDialog.ItemOptionsAdapter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Implements the function type (DownloadStatus) -> ItemOptionsAdapter, so an instance can be
 * called directly with a status.
 */
internal class ItemOptionsAdapterMapper(private val item: Item,
                                       private val contextParent: ContextParent?,
                                       private val availableDialogActions: List<DialogAction<*>>,
                                       private val dialog : ItemActionsDialog) : (DownloadStatus) -> ItemOptionsAdapter {

    /**
     * Each call builds a fresh adapter, a new my-list Single and a new selection handler bound to
     * the same dialog.
     */
    override fun invoke(downloadStatus: DownloadStatus): ItemOptionsAdapter {
        // Without a my-list manager the item is treated as not being on the list.
        val isOnMyListSingle = UserController.withMyListManager(IsOnMyListSingle(item)) ?: Single.just(false)
        // The context parent may be null and is passed on to ItemContext unchanged.
        return ItemOptionsAdapter(ItemContext(item, contextParent),
                downloadStatus = downloadStatus,
                availableOptions = availableDialogActions,
                isOnMyListSingle = isOnMyListSingle,
                itemSelectedListener = ItemOptionSelectedHandler(dialog))
    }
}
