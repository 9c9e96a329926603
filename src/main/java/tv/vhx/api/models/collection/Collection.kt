/*
 * The catalogue collection as Gson reads it, with its counts, featured flag, trailer and thumbnail
 * shape.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.VideoMetadata
import tv.vhx.api.models.item.MetadataHolder

class Collection : Item(), MetadataHolder {
    /**
     * Stays null when the response has no "type"; read it through type, which turns null into
     * CATEGORY.
     */
    @SerializedName("type") private var typeOrNull: CollectionType? = null
    override var metadata: VideoMetadata? = null
    var isFeatured: Boolean = false
    var itemsCount: Int = 0
    var seasonsCount: Int = 0
    /**
     * Unlike itemsCount, this is null when the response leaves it out.
     */
    var episodesCount: Int? = null
    var trailerId: Long? = null
    var thumbnailType: ThumbnailType? = null

    val type: CollectionType get() = typeOrNull ?: CollectionType.CATEGORY
}

enum class CollectionType { SERIES, SEASON, CATEGORY, MOVIE, PLAYLIST }

enum class ThumbnailType { VERTICAL, SQUARE }
