package tv.vhx.ui.item

import com.vimeo.player.ott.models.Item

/** An item and where it was opened from. */
data class ItemContext<T : Item>(
    val item: T,
    val parent: ContextParent? = null,
)
