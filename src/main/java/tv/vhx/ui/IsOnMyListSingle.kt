package tv.vhx.ui

import com.vimeo.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.controllers.UserController

/** Asks the server whether the item is on the customer's list. */
internal class IsOnMyListSingle(private val item: Item) : (UserController.MyListManager) -> Single<Boolean> {
    override fun invoke(manager: UserController.MyListManager): Single<Boolean> = manager.contains(item)
}
