/*
 * Extends the player's OttVideo with a free flag, a trailer id and MetadataHolder.
 */
package tv.vhx.api.models.video

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.item.MetadataHolder

open class Video : OttVideo(), MetadataHolder {
    var isFree: Boolean = false
    var trailerId: Long? = null
}
