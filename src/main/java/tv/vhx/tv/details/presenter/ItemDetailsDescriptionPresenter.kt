/*
 * Fills a Leanback details card with a title, an optional parent title, a metadata subtitle and a
 * description body. onCreateViewHolder inflates the layout into a DetailsDescriptionViewHolder.
 * onBindViewHolder sets the title and body, then setMetadata collects subtitle parts by item kind
 * (Video, Collection, pre-order OTTProduct, live OttVideo) and joins them into the subtitle. A
 * pre-order with granted access instead writes a styled subtitle itself and stops early. The view
 * holder reacts to title layout changes with a one-shot pre-draw pass that either hides the body
 * or clamps it to three lines and makes it open a full-text dialog.
 */
package tv.vhx.tv.details.presenter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.Genre
import com.vimeo.player.ott.models.video.metadata.Rating
import java.util.Locale
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.isPreorder
import tv.vhx.api.models.product.releaseDate
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.inflate
import tv.vhx.tv.details.TvItemDescriptionDialog
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.LabelsBuilder
import tv.vhx.util.DateUtils

class ItemDetailsDescriptionPresenter : Presenter() {

    class DetailsDescriptionViewHolder(view: View?) : ViewHolder(view) {

        /**
         * Non-null only while a pre-draw listener is registered, so layout changes never stack
         * more than one listener.
         */
        private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

        val parentTitle = view?.findViewById<TextView>(R.id.parentTitle)
        val title = view?.findViewById<TextView>(R.id.title)
        val subtitle = view?.findViewById<TextView>(R.id.subtitle)
        val body = view?.findViewById<TextView>(R.id.body)

        init {
            // Every title layout change (new text, new line limit) re-arms the pre-draw check, so
            // the body is re-evaluated against the title's final size.
            title?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                addPreDrawListener()
            }
        }

        private fun addPreDrawListener() {
            if (preDrawListener != null)
                return
            preDrawListener = ViewTreeObserver.OnPreDrawListener {

                title?.let { title ->
                    val titleLines = title.lineCount
                    val maxLines = title.maxLines

                    // A tall title that fills its line limit leaves no room for the body, e.g.
                    // maxLines 4 and lineCount 4 hides it; returning false cancels this frame so
                    // it redraws without the body, and the listener stays attached for the next
                    // pass.
                    if (titleLines > 2 && titleLines == maxLines) {
                        body?.let { body ->
                            if (body.visibility == View.VISIBLE) {
                                body.visibility = View.GONE
                                return@OnPreDrawListener false
                            }
                        }
                    }
                }

                // A body already clamped to three lines needs no further work, so the listener is
                // detached and the frame draws normally.
                if (body?.maxLines == 3) {
                    removePreDrawListener()
                    return@OnPreDrawListener true
                }

                // Detached before the body changes, so this pass runs once per arming; the
                // relayout from changing maxLines can re-arm it through the title listener.
                removePreDrawListener()

                // Only 3 lines of the body are shown; when it fills them,
                // make it focusable and clickable to open the full text.
                body?.let { body ->
                    val bodyLines = body.lineCount
                    // lineCount is read before clamping, so it reflects the unclamped text: 5
                    // lines gives a focusable, clickable body cut to 3 whose click opens the full
                    // text, while 2 lines stays unfocusable with no click listener.
                    body.isFocusable = bodyLines >= 3
                    body.maxLines = 3

                    if (body.isFocusable) {
                        body.setOnClickListener {
                            TvItemDescriptionDialog(body.context, body.text.toString())
                                .show()
                        }
                    }
                }

                // Skips this frame so the next draw uses the new focusability and line limit.
                false
            }
            view?.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
        }

        private fun removePreDrawListener() {
            preDrawListener?.let {
                view?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
                preDrawListener = null
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val view = parent?.inflate(R.layout.tv_details_description)
        return DetailsDescriptionViewHolder(view)
    }

    override fun onUnbindViewHolder(holder: ViewHolder?) {
        // no-op
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Any other holder type or item leaves the views untouched.
        if (viewHolder !is DetailsDescriptionViewHolder || item !is Item)
            return

        viewHolder.title?.text = item.title

        // Visibility is set on both branches because the pre-draw pass may have hidden the body on
        // an earlier bind.
        if (item.descriptionPlainText.isBlank())
            viewHolder.body?.visibility = View.GONE
        else
            viewHolder.body?.apply {
                visibility = View.VISIBLE
                text = item.descriptionPlainText
            }

        setMetadata(viewHolder, item)
    }

    /**
     * A movie name wins; otherwise series and season combine as "S: (T)", or whichever one is
     * present is used, e.g. series "S" alone gives "S". No metadata, or all three names null,
     * gives null.
     */
    private fun getParentName(item: MetadataHolder): String? {
        item.metadata?.let { metadata ->
            val movieName = metadata.movie?.name
            val seriesName = metadata.series?.name
            val seasonName = metadata.season?.name

            return when {
                movieName == null -> {
                    when {
                        seriesName != null && seasonName != null -> "$seriesName: ($seasonName)"
                        seriesName == null -> seasonName
                        else -> seriesName
                    }
                }
                else -> movieName
            }
        } ?: return null
    }

    private fun setMetadata(viewHolder: DetailsDescriptionViewHolder, item: Item) {
        // Returns early only for an item that is not a MetadataHolder and is an OTTProduct whose
        // isPreorder is false; an item that is neither carries on with an empty list.
        if (item !is MetadataHolder && (item as? OTTProduct)?.isPreorder == false) {
            return
        }

        val context = viewHolder.view.context
        val metadataInfo = mutableListOf<String>()
        // Prefers the rating matching the device's country
        val locationFilter: (Rating) -> Boolean = { rating ->
            rating.location.equals(Locale.getDefault().country, ignoreCase = true)
        }

        if (item is Video) {

            val rootView = viewHolder.view.rootView.findViewById<View>(R.id.details_root)
            if (rootView != null) {
                val layoutParams = rootView.layoutParams
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    // MarginLayoutParams values are in pixels, so this is 100 px on each side
                    // regardless of screen density.
                    it.marginStart = 100
                    it.marginEnd = 100
                }
            }

            // Update the title to use bold
            viewHolder.title?.let { title ->
                title.typeface = Typeface.create(title.typeface, Typeface.BOLD)
                title.isSingleLine = false
                title.maxLines = 2
                title.ellipsize = TextUtils.TruncateAt.END
            }

            item.metadata?.let { metadata ->

                val headerName = getParentName(item)
                viewHolder.parentTitle?.apply {
                    visibility = if (headerName.isNullOrBlank()) View.GONE else View.VISIBLE
                    text = headerName
                }

                // Season and episode parts appear only for a positive season number, e.g. season 2
                // episode 5 adds two entries, while season 0 skips the episode as well.
                metadata.season?.number?.let {
                    if (it > 0) {
                        metadataInfo.add(String.format(context.getString(R.string.general_item_detail_season_number_suffix_text), it))

                        metadata.season?.episodeNumber?.let { episodeNumber ->
                            if (episodeNumber > 0) {
                                metadataInfo.add(String.format(context.getString(R.string.general_item_detail_episode_number_suffix_text), episodeNumber))
                            }
                        }
                    }
                }

                // All genre names become one comma-joined entry rather than one entry per genre.
                metadata.genres?.takeUnless { it.isEmpty() }?.let { genres ->
                    metadataInfo.add(genres.joinToString { genre: Genre -> genre.name })
                }
            }

            // Picks the first rating whose location matches the device country, ignoring case,
            // else the last rating; null or empty ratings give no rating.
            val rating = item.metadata?.ratings?.let { ratings ->
                ratings.firstOrNull { locationFilter(it) } ?: ratings.lastOrNull()
            }

            rating?.rating?.takeIf { it.isNotBlank() }?.let {
                metadataInfo.add(it)
            }
        } else {
            (viewHolder.parentTitle?.apply { visibility = View.GONE })

            // At most one count label is added, in order seasons, then episodes, then items; a
            // null episodesCount counts as 0.
            if (item is Collection) {
                val episodes = item.episodesCount ?: 0
                if (item.seasonsCount > 0) {
                    metadataInfo.add(LabelsBuilder.Seasons.build(item.seasonsCount))
                } else if (episodes > 0) {
                    metadataInfo.add(LabelsBuilder.Episodes.build(episodes))
                } else if (item.itemsCount > 0) {
                    metadataInfo.add(LabelsBuilder.Items.build(item.itemsCount))
                }
            } else if (item is OTTProduct) {
                if (item.isPreorder) {
                    // A true result means the subtitle is already written, so returning here keeps
                    // the generic join below from overwriting it.
                    val shouldEndEarly = updateSubtitleForPreOrder(item, context, viewHolder, metadataInfo)
                    if (shouldEndEarly)
                        return
                }
            }
        }

        if (item is OttVideo) {
            // Ended or pending live videos, and any video with a liveEventId, append the live info
            // description when one exists.
            if (item.isLiveVideo && (item.liveStatus == LiveStatus.ENDED || item.liveStatus == LiveStatus.PENDING)) {
                val liveInfo = item.liveInfo
                liveInfo?.description?.let { metadataInfo.add(it) }
            } else if (item.liveEventId != null) {
                val liveInfo = item.liveInfo
                liveInfo?.description?.let { metadataInfo.add(it) }
            }
        }

        // joinToString uses ", " as the separator; an empty list gives an empty string, which
        // hides the subtitle.
        val metadataString = metadataInfo.joinToString()

        if (metadataString.isNotBlank()) {
            viewHolder.subtitle?.text = metadataString
            viewHolder.subtitle?.visibility = View.VISIBLE
        } else {
            viewHolder.subtitle?.visibility = View.GONE
        }
    }

    private fun updateSubtitleForPreOrder(
        item: OTTProduct, context: Context, viewHolder: DetailsDescriptionViewHolder,
        metadataInfo: MutableList<String>
    ): Boolean {
        // The date text falls back to an unknown-availability string when the product has no
        // release date.
        val formattedDate = item.releaseDate?.let {
            context.getString(
                R.string.product_preorder_subtitle_scheduled_date_text,
                DateUtils.getPreOrderFormattedTime(it)
            )
        } ?: context.getString(R.string.product_preorder_purchased_tv_availability_unknown_date_text)

        // With watch access granted, builds a bold prefix ending in " · " followed by the date in
        // 60% white, and returns true. Without access, it adds the item count and date to
        // metadataInfo and returns false.
        return if (AccessController.checkWatch(ItemContext(item)) == AccessResult.Granted) {

            val titleString = "${context.getString(R.string.product_preorder_purchased_tv_title_text)} · "
            val titleStart = 0
            val titleEnd = titleString.length

            val spannableTitle = SpannableStringBuilder(titleString).apply {
                setSpan(
                    StyleSpan(android.graphics.Typeface.BOLD),
                    titleStart,
                    titleEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                append(formattedDate)
                // The colour span covers the appended date, located by indexOf on the built text.
                setSpan(
                    ForegroundColorSpan(context.getColor(R.color.white_60)),
                    indexOf(formattedDate),
                    indexOf(formattedDate) + formattedDate.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Alpha and visibility are both set because this path bypasses the generic subtitle
            // code that would otherwise show it.
            viewHolder.subtitle?.alpha = 1.0f
            viewHolder.subtitle?.visibility = View.VISIBLE
            viewHolder.subtitle?.setText(spannableTitle, TextView.BufferType.SPANNABLE)
            true
        } else {
            // Without access, a missing release date uses a different unknown-date string from the
            // granted path.
            val dateString = item.releaseDate?.let {
                formattedDate
            } ?: context.getString(R.string.product_preorder_subtitle_unknown_date_text)
            metadataInfo.add("${LabelsBuilder.Items.build(item.itemsCount)} · $dateString")
            false
        }
    }
}
