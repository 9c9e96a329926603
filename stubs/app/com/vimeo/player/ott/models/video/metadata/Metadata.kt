/* Stand-in for the player SDK's metadata models (see Item.kt). */
package com.vimeo.player.ott.models.video.metadata

import java.util.Date

/** A metadata value that a search can be made for: `queryKey` names the list, `queryValue` the value. */
abstract class SearchableMetadata(val queryKey: String) {
    var name: String = ""
    val queryValue: String get() = name
}

class Genre : SearchableMetadata("genres")
class Tag : SearchableMetadata("tags")
class CastMember : SearchableMetadata("cast")
class CrewMember : SearchableMetadata("crew")

class Rating(val rating: String? = null, val location: String? = null)

class VideoMetadata(
    val parentName: String? = null,
    val analyticsParentName: String? = null,
    val movie: Named? = null,
    val series: Named? = null,
    val season: Season? = null,
    val genres: List<Genre>? = null,
    val ratings: List<Rating>? = null,
    val releaseDates: List<ReleaseDate>? = null,
    val cast: List<CastMember>? = null,
    val crew: List<CrewMember>? = null,
    val tags: List<Tag>? = null,
) {
    class Named(val id: Long? = null, val name: String? = null)
    class Season(val name: String? = null, val number: Int? = null, val episodeNumber: Int? = null)
    class ReleaseDate(val date: Date? = null)
}
