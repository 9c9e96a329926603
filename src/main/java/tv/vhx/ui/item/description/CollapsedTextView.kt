/*
 * Renders a text view from immutable state: HTML text is either collapsed to a line limit or fully
 * expanded, and links are clickable only when expanded. Expansion is not stored; it is inferred by
 * comparing the current max lines with the collapsed limit. A flag marks text changes made by
 * render, so the expand-enabled callback reacts only to those changes.
 */
package tv.vhx.ui.item.description

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import tv.vhx.ui.StatefulView
import tv.vhx.util.ui.EllipsizingTextView

/**
 * A [View] that displays text that can be expanded or collapsed.
 */
class CollapsedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : EllipsizingTextView(context, attrs, defStyleAttr), StatefulView<CollapsedTextView.State> {

    data class State(
        val text: CharSequence = "",
        val isExpanded: Boolean = false,
        val collapsedMaxLines: Int = DEFAULT_COLLAPSED_MAX_LINES,
        val onClickListener: () -> Unit = {},
        val onIsExpandEnabledChangedListener: (Boolean) -> Unit = {}
    )

    private var collapsedMaxLines: Int = DEFAULT_COLLAPSED_MAX_LINES

    var wasTextUpdateByState = false

    private fun setCollapsedMaxLines(maxLines: Int) {
        if (collapsedMaxLines != maxLines) {
            collapsedMaxLines = maxLines
            if (!isExpanded) {
                super.setMaxLines(maxLines)
            }
        }
    }

    /**
     * Get whether or not this view is in the expanded state by checking the `isExpanded` property
     *
     * Returns `true` if [getMaxLines] != [collapsedMaxLines].
     */
    val isExpanded: Boolean
        get() = maxLines != collapsedMaxLines

    private fun setExpanded(isExpanded: Boolean) {
        // MAX_VALUE means no limit. With a collapsed limit of 3, collapsing sets 3, so isExpanded
        // reads false.
        maxLines = if (isExpanded) Integer.MAX_VALUE else collapsedMaxLines
        movementMethod = if (isExpanded) {
            LinkMovementMethod.getInstance()
        } else {
            null
        }
    }

    override fun render(state: State) {
        visibility = if (state.text.isBlank()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        setCollapsedMaxLines(state.collapsedMaxLines)

        setOnTextStateChanged { _, _ ->
            if (wasTextUpdateByState) {
                wasTextUpdateByState = false
                // Expansion is offered if the text is ellipsized or runs past the collapsed limit,
                // e.g. 5 lines against a limit of 3.
                state.onIsExpandEnabledChangedListener(isEllipsized() || lineCount > collapsedMaxLines)
            }
        }

        val spanned = fromHtmlCompat(state.text)
        // Text is set, and the flag raised, only when it differs from the view's full text, so
        // re-rendering identical state leaves the text alone.
        if (spanned != fullText) {
            wasTextUpdateByState = true
            text = spanned
        }
        // Applied after the limit update, so collapsing uses the new collapsedMaxLines.
        setExpanded(state.isExpanded)

        setOnClickListener {
            state.onClickListener()
        }
    }

    @Suppress("DEPRECATION")
    private fun fromHtmlCompat(text: CharSequence): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text.toString())
        }
    }

    companion object {
        const val DEFAULT_COLLAPSED_MAX_LINES = 3
    }

    init {
        // Start in the collapsed state.
        maxLines = DEFAULT_COLLAPSED_MAX_LINES
    }
}
