package tv.vhx.api.models.video

import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.VideoMetadata
import tv.vhx.api.models.item.MetadataHolder

open class Video : OttVideo(), MetadataHolder {
    override var metadata: VideoMetadata? = null
    var isFree: Boolean = false
    var trailerId: Long? = null
}
