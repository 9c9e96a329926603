/*
 * A leanback search bar that hides the speech orb where speech recognition is unavailable, and
 * reports focus entering or leaving the bar. A global focus listener is added on attach and
 * removed on detach, so the callback runs only while the bar is attached.
 */
package tv.vhx.tv.home.search

import android.content.Context
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.leanback.widget.SearchBar
import tv.vhx.R

/** The search bar; its speech orb shows only where the device can recognise speech. */
class TvSearchBar(context: Context, attrs: AttributeSet?) : SearchBar(context, attrs) {

    val allowVoiceSearch: Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    val searchField: View get() = ViewCompat.requireViewById(this, R.id.lb_search_text_editor)

    /**
     * Null when voice search is off, so callers get no orb to work with.
     */
    val speechOrb: View? get() = if (allowVoiceSearch) findViewById<View>(R.id.lb_search_bar_speech_orb) else null

    /** Told whether focus is inside the bar, each time focus moves. */
    var onFocusChanged: ((Boolean) -> Unit)? = null

    /**
     * Fires on every focus change in the window; hasFocus tells whether the bar or one of its
     * children holds focus.
     */
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ -> onFocusChanged?.invoke(hasFocus()) }

    init {
        if (!allowVoiceSearch) findViewById<View>(R.id.lb_search_bar_speech_orb)?.visibility = GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
        super.onDetachedFromWindow()
    }
}
