/*
 * Renders an item's header from a State, refreshing every part on each render. The subtitle and
 * description are shown only when non-empty, and they use a link movement method so that clickable
 * spans in their text respond to taps. The options button is shown only when the state allows it,
 * and pressing it sends ShowActions to the state's handler.
 */
package tv.vhx.ui.item.header

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.extension.onClick
import tv.vhx.ui.StatefulView

/** The head of an item's details: subtitle (a link to the series or live event), title, metadata line and the options button. */
class ItemHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), StatefulView<ItemHeaderView.State> {

    data class State(
        val subtitle: CharSequence?,
        val title: String,
        val description: CharSequence?,
        val allowsActionMenu: Boolean,
        val actionHandler: (Action) -> Unit,
    ) {
        sealed class Action {
            class OpenMetadata(val metadata: SearchableMetadata) : Action()
            class OpenItem(val item: ItemReference) : Action()
            object ShowActions : Action()
        }

        sealed class ItemReference {
            class Series(val id: Long) : ItemReference()
            class LiveEvent(val id: Long) : ItemReference()
        }
    }

    init {
        orientation = VERTICAL
        // The layout is inflated in init, before the property initialisers below run, so
        // findViewById can find the three text views; moving these properties above init would
        // leave them null.
        inflate(context, R.layout.item_header_view, this)
    }

    private val subtitle: TextView = findViewById(R.id.item_header_subtitle)!!
    private val title: TextView = findViewById(R.id.item_header_title)!!
    private val description: TextView = findViewById(R.id.item_header_description)!!

    override fun render(state: State) {
        subtitle.isVisible = !state.subtitle.isNullOrEmpty()
        subtitle.text = state.subtitle
        // Without LinkMovementMethod, spans in the subtitle would not respond to taps.
        subtitle.movementMethod = LinkMovementMethod.getInstance()
        title.text = state.title
        description.isVisible = !state.description.isNullOrEmpty()
        description.text = state.description
        description.movementMethod = LinkMovementMethod.getInstance()
        // The button is looked up and its click is set again on every render, so it calls the
        // handler of the latest state.
        findViewById<android.view.View>(R.id.item_header_options)!!.apply {
            isVisible = state.allowsActionMenu
            onClick { state.actionHandler(State.Action.ShowActions) }
        }
    }
}
