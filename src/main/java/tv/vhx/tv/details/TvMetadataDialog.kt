/*
 * Builds a dialog of metadata sections from lists given before it is shown. setMetadata merges the
 * lists and keeps only the non-empty ones as titled sections. onCreateView then turns each section
 * into a title and a row of buttons, all inside one vertical scroll view. Pressing a button
 * dismisses the dialog and passes that button's metadata to the listener from setOnItemSelected.
 * Focus changes record the last focused button, so restoreFocus can put the focus back on it.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import com.vimeo.player.ott.models.video.metadata.VideoMetadata
import tv.vhx.R

/** The item's genres, cast, crew and tags (with its collection's tags), each a button that opens a search for it. */
class TvMetadataDialog : DialogFragment() {

    /**
     * Pairs a section's title string resource with its values, in display order. It is read only
     * when the view is built, so setMetadata must be called before the dialog is shown.
     */
    private var sections = emptyList<Pair<Int, List<SearchableMetadata>>>()
    private var onItemSelected: ((SearchableMetadata) -> Unit)? = null
    private var lastFocused: View? = null

    fun setMetadata(
        parent: VideoMetadata?,
        cast: List<SearchableMetadata>?,
        crew: List<SearchableMetadata>?,
        genres: List<SearchableMetadata>?,
        tags: List<SearchableMetadata>?,
    ) {
        // Keeps all of the item's own tags first, then adds each collection tag whose name no own
        // tag has. For example, own [a, b] and parent [b, c] give [a, b, c]. Duplicates within the
        // parent's own list are kept.
        val allTags = tags.orEmpty() + parent?.tags.orEmpty().filter { tag -> tags.orEmpty().none { it.name == tag.name } }
        // Sections with no values are dropped, so an empty list shows no title either. Null lists
        // count as empty.
        sections = listOf(
            R.string.metadata_genres to genres.orEmpty(),
            R.string.metadata_cast to cast.orEmpty(),
            R.string.metadata_crew to crew.orEmpty(),
            R.string.metadata_tags to allTags,
        ).filter { it.second.isNotEmpty() }
    }

    fun setOnItemSelected(listener: (SearchableMetadata) -> Unit) {
        onItemSelected = listener
    }

    /**
     * Uses the class name as the fragment tag.
     */
    fun show(fm: FragmentManager) = show(fm, TvMetadataDialog::class.java.name)

    /** Puts the focus back on the button that last had it. */
    fun restoreFocus() {
        lastFocused?.requestFocus()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for ((title, values) in sections) {
            list.addView(TextView(context).apply { setText(title) })
            val buttons = LinearLayout(context)
            values.forEach { metadata ->
                buttons.addView(Button(context).apply {
                    text = metadata.name
                    // Remembers the newest focused button, for restoreFocus.
                    setOnFocusChangeListener { view, hasFocus -> if (hasFocus) lastFocused = view }
                    setOnClickListener {
                        // Dismisses the dialog first, then calls the listener, so whatever the
                        // listener opens comes after the dialog has been asked to close.
                        dismiss()
                        onItemSelected?.invoke(metadata)
                    }
                })
            }
            // Each section's buttons scroll sideways on their own, while the outer ScrollView
            // moves between sections.
            list.addView(HorizontalScrollView(context).apply { addView(buttons) })
        }
        return ScrollView(context).apply { addView(list) }
    }
}
