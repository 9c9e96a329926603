package tv.vhx.api.models.item

import com.vimeo.player.ott.models.Item

/** The item's 16:9 thumbnail address; blank when it has none. */
val Item.listThumbnailOrBlank: String get() = thumbnails?.aspectRatio16by9?.source.orEmpty()

/** The catalogue item itself; the API sends items unwrapped. */
fun Item.extractRealItem(): Item = this
