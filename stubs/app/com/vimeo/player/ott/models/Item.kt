/*
 * Stand-in for the player SDK's content models (com.vimeo.player.*), which no registry serves:
 * the base of every catalogue item, as the site's API sends it (Gson, camelCase names).
 */
package com.vimeo.player.ott.models

open class Item {
    var id: Long = 0
    var title: String? = null
    var description: String? = null
    var productIds: List<Long>? = null
    var thumbnails: Thumbnails? = null

    class Thumbnails(val aspectRatio16by9: Thumbnail? = null)

    class Thumbnail(val source: String? = null, val blurred: String? = null)
}
