package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.ui.item.ItemContext

/**
 * Maps play state for current item to call to action.
 * If there is a started, incomplete play state, the call to action will be to resume watching the video.
 * Otherwise, the call to action will be to start watching the video.
 */
internal class ResumeOrStartWatchingMapper(
    private val item: Item,
    private val itemContext: ItemContext<*>
) : (List<PlayState>) -> List<CallToAction> {

    /**
     * Only the first play state is consulted; an empty list, a zero time code or a completed state
     * all fall through to StartWatching, so the result always holds exactly one action.
     */
    override fun invoke(playStates: List<PlayState>): List<CallToAction> {
        return listOf(
            playStates.firstOrNull()
                ?.let { playState ->
                    if (playState.timeCodeInSeconds > 0 && !playState.completed) {
                        // Resume rebuilds the context around the mapper's item, keeping only the
                        // parent of the incoming context.
                        CallToAction.ResumeWatching(ItemContext(item, itemContext.parent))
                    } else {
                        CallToAction.StartWatching(itemContext as ItemContext<OttVideo>)
                    }
                }
                ?: CallToAction.StartWatching(itemContext as ItemContext<OttVideo>)
        )
    }
}
