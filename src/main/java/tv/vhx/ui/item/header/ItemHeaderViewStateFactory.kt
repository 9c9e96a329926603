/*
 * Builds the header state (title, subtitle, description and whether to offer an action menu) for
 * an item screen from an ItemContext. The single entry point picks a branch by the runtime type of
 * the item: live event video, other OttVideo, Collection or OTTProduct. Most branches fill a local
 * list of text fragments through the private helpers, then join it with the default ", " separator
 * into one description. Clickable spans wrap the caller's actionHandler, so a tap on a series,
 * live event, genre or tag name comes back as an OpenItem or OpenMetadata action.
 */
package tv.vhx.ui.item.header

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.Genre
import com.vimeo.player.ott.models.video.metadata.Rating
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.getFormattedSeasonsText
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.releaseDate
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.LabelsBuilder
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.DateUtils

/**
 * Stateless: every call builds its own metadata list, so calls don't share data.
 */
object ItemHeaderViewStateFactory {

    @Suppress("LongMethod", "ComplexMethod", "NestedBlockDepth")
    fun from(
        itemContext: ItemContext<*>,
        actionHandler: (ItemHeaderView.State.Action) -> Unit
    ): ItemHeaderView.State {
        val item = itemContext.item
        // A missing title becomes an empty string, so the state never carries a null title.
        val title = item.title ?: ""

        // Only OttVideo items get a subtitle; every other item type yields null.
        val subtitle: CharSequence? = when {

            item is OttVideo -> {
                // When parentName is null this wraps an empty string; the span covers the whole
                // text and is only set when a series id exists.
                val parentSpannable = SpannableString(item.metadata?.parentName.orEmpty()).apply {
                    item.metadata?.series?.id?.let {
                        setSpan(
                            ItemReferenceClickableTextSpan(
                                ItemHeaderView.State.ItemReference.Series(it),
                                actionHandler
                            ),
                            0,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                // All four conditions must hold for the event title to replace the parent name: no
                // canonical collection, not the latest video, a parent in the context, and that
                // parent not being a live event. takeIf turns false into null, so the elvis falls
                // back to parentSpannable.
                if (item is LiveEventVideo) {
                    // Live event videos opened from outside their event show the event title instead
                    (
                        (item.canonicalCollectionId == null) && !item.isLatestVideo &&
                            itemContext.parent != null && itemContext.parent !is ContextParent.LiveEvent
                        ).takeIf { it }
                        ?.let {
                            SpannableString(item.liveEvent.title).apply {
                                setSpan(
                                    ItemReferenceClickableTextSpan(
                                        ItemHeaderView.State.ItemReference.LiveEvent(item.liveEvent.id),
                                        actionHandler
                                    ),
                                    0,
                                    length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        } ?: parentSpannable
                } else parentSpannable
            }

            else -> null
        }

        // Fragments appear in the description in the order they are added here.
        val metadata = ArrayList<CharSequence>()
        val description: CharSequence? = when {
            // The first matching branch wins, so live event videos show genres, then the first
            // rating, then the scheduled date while upcoming.
            item is LiveEventVideo -> {
                item.metadata?.genres?.let { genres -> addGenresSpannables(metadata, actionHandler, genres) }
                item.metadata?.ratings?.let { ratings -> addRatingSpannable(metadata, ratings) }

                val liveStatus = item.liveInfo?.toLiveBadgeViewState()
                val scheduledAt = item.scheduledAt

                // The scheduled date is added only when the badge state is Upcoming and a
                // scheduled time exists.
                if (liveStatus is LiveBadgeView.State.Upcoming && scheduledAt != null) {
                    addScheduledDateSpannable(metadata, scheduledAt)
                }

                // Appending a Spanned to a SpannableStringBuilder keeps its spans, so genre links
                // stay tappable. For example, genres Drama and Comedy plus rating PG join to
                // "Drama, Comedy, PG".
                SpannedString(
                    metadata.joinTo(SpannableStringBuilder())
                )
            }

            item is OttVideo -> {
                val seasonNumber = item.metadata?.season?.number
                // Episodes show the season label, linked to the series when it has an id, and then
                // the episode label. Items with no season number show the duration instead.
                if (seasonNumber != null) {
                    val seasonName = LabelsBuilder.SeasonName.build(seasonNumber)
                    metadata.add(
                        SpannableString(seasonName).apply {
                            item.metadata?.series?.id?.let {
                                setSpan(
                                    ItemReferenceClickableTextSpan(
                                        ItemHeaderView.State.ItemReference.Series(it),
                                        actionHandler
                                    ),
                                    0,
                                    length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    )
                    item.metadata?.season?.episodeNumber?.let { episodeNumber ->
                        metadata.add(
                            SpannableString(
                                LabelsBuilder.EpisodeName.build(
                                    episodeNumber
                                )
                            )
                        )
                    }
                } else if (item.duration.seconds > 0) {
                    // Reached only without a season number, and only for a positive duration, so a
                    // zero-length video adds nothing here.
                    metadata.add(item.duration.getFormattedSuffixed())
                }
                item.metadata?.genres?.let { genres -> addGenresSpannables(metadata, actionHandler, genres) }
                item.metadata?.ratings?.let { ratings -> addRatingSpannable(metadata, ratings) }

                // A pending live video with a scheduled time shows that time. Any other live video
                // shows its first release date, formatted with the default locale's date style, or
                // nothing when there is no release date.
                if (item.isLiveVideo) {
                    val scheduledAt = item.scheduledAt
                    if (item.liveStatus == LiveStatus.PENDING && scheduledAt != null) {
                        addScheduledDateSpannable(metadata, scheduledAt)
                    } else {
                        item.metadata?.releaseDates?.firstOrNull()?.date
                            ?.let { metadata.add(SimpleDateFormat.getDateInstance().format(it)) }
                    }
                }
                SpannedString(
                    metadata.joinTo(SpannableStringBuilder())
                )
            }

            // Each tag becomes a span that opens that tag through OpenMetadata.
            item is Collection -> {
                item.metadata?.tags?.let { tags ->
                    for (tag in tags) {
                        val metadataSpan = MetadataClickableTextSpan(tag, actionHandler)
                        metadata.add(
                            SpannableString(tag.name).apply {
                                setSpan(metadataSpan, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            }
                        )
                    }
                }
                // With no tags this is an empty builder, not null, so non-series collections then
                // get an empty description.
                val metadataSpannable = metadata.joinTo(SpannableStringBuilder())

                val type = item.type

                // Series put the lowercased seasons text first. With seasons text S and tags A and
                // B, the inner join gives "A, B" and the outer join gives "S, A, B".
                if (type == CollectionType.SERIES) {
                    val metadataWithSeasonsString = mutableListOf<CharSequence>(
                        item.getFormattedSeasonsText().lowercase(Locale.getDefault())
                    )
                    // Skipping the empty tag text avoids a trailing ", " after the seasons text.
                    if (metadata.isNotEmpty()) {
                        metadataWithSeasonsString.add(metadataSpannable)
                    }
                    metadataWithSeasonsString.joinTo(SpannableStringBuilder())
                } else {
                    metadataSpannable
                }
            }

            item is OTTProduct -> {
                when {
                    // Both access outcomes use the same text when the release date is known; they
                    // differ only in the message for an unknown date. The result is a plain String
                    // from resources, with no spans.
                    AccessController.checkWatch(itemContext) == AccessResult.Granted -> {
                        item.releaseDate?.let { releaseDateUtc ->
                            VHXApplication.context.getString(
                                R.string.product_preorder_subtitle_scheduled_date_text,
                                DateUtils.getPreOrderFormattedTime(releaseDateUtc)
                            )
                        } ?: VHXApplication.context.getString(
                            R.string.product_preorder_purchased_content_error_message_unknown_date_text
                        )
                    }

                    else -> {
                        item.releaseDate?.let { releaseDateUtc ->
                            VHXApplication.context.getString(
                                R.string.product_preorder_subtitle_scheduled_date_text,
                                DateUtils.getPreOrderFormattedTime(releaseDateUtc)
                            )
                        } ?: VHXApplication.context.getString(R.string.product_preorder_subtitle_unknown_date_text)
                    }
                }
            }

            else -> null
        }

        // The action menu is allowed whenever the actions controller reports at least one unlocked
        // action for this context.
        return ItemHeaderView.State(
            subtitle = subtitle,
            title = title,
            description = description,
            allowsActionMenu = ItemActionsController.getUnlockedActions(itemContext).isNotEmpty(),
            actionHandler = actionHandler
        )
    }

    /**
     * Appends one clickable fragment per genre, in list order; an empty list adds nothing.
     */
    private fun addGenresSpannables(
        metadata: ArrayList<CharSequence>,
        actionHandler: (ItemHeaderView.State.Action) -> Unit,
        genres: List<Genre>
    ) {
        for (genre in genres) {
            val metadataSpan = MetadataClickableTextSpan(genre, actionHandler)
            metadata.add(
                SpannableString(genre.name).apply {
                    setSpan(metadataSpan, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            )
        }
    }

    private fun addRatingSpannable(metadata: ArrayList<CharSequence>, ratings: List<Rating>) {
        // Only the first rating's value is shown; an empty list adds nothing.
        ratings.map(Rating::rating).firstOrNull()?.let(metadata::add)
    }

    private fun addScheduledDateSpannable(
        metadata: ArrayList<CharSequence>,
        scheduledAt: Date
    ) {
        // Adds a plain, non-clickable fragment: the scheduled label, a space, then the formatted
        // time.
        @Suppress("DEPRECATION")
        metadata.add(
            "${VHXApplication.getString(R.string.video_player_live_event_scheduled_text)} " +
                DateUtils.getLiveEventScheduledFormattedTime(scheduledAt)
        )
    }

    /**
     * A tap calls the handler with OpenMetadata carrying this span's metadata. As a data class,
     * two spans with equal metadata and handler compare equal.
     */
    data class MetadataClickableTextSpan(
        val metadata: SearchableMetadata,
        val handler: (ItemHeaderView.State.Action) -> Unit
    ) : ClickableTextSpan(false, { handler(ItemHeaderView.State.Action.OpenMetadata(metadata)) })

    /**
     * A tap calls the handler with OpenItem carrying the referenced series or live event.
     */
    data class ItemReferenceClickableTextSpan(
        val item: ItemHeaderView.State.ItemReference,
        val handler: (ItemHeaderView.State.Action) -> Unit
    ) : ClickableTextSpan(false, { handler(ItemHeaderView.State.Action.OpenItem(item)) })
}
