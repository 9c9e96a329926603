package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.interactors.collection.FirstVideoInteractor
import tv.vhx.ui.item.ItemContext

/**
 * Fetch the first video for the current call to action.
 */
internal suspend fun CallToActionFactory.Config?.fetchFirstVideo(
    itemContext: ItemContext<*>,
): OttVideo? = FirstVideoInteractor(
    itemContext,
    this?.seasonId
).get()
