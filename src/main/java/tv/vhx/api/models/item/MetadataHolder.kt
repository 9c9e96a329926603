package tv.vhx.api.models.item

import com.vimeo.player.ott.models.video.metadata.VideoMetadata

/** An item that carries metadata (genres, cast, crew, tags…). */
interface MetadataHolder {
    val metadata: VideoMetadata?

    /** True when the metadata holds values that a viewer can open a search for. */
    val hasInteractiveMetadata: Boolean
        get() = metadata?.let { !it.genres.isNullOrEmpty() || !it.cast.isNullOrEmpty() || !it.crew.isNullOrEmpty() || !it.tags.isNullOrEmpty() } == true
}
