package tv.vhx.util.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view that ends cut text with an ellipsis and tells, after each layout, whether it cut any. */
open class EllipsizingTextView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var onTextStateChanged: ((CharSequence?, Boolean) -> Unit)? = null

    /** The text as set, before any cut. */
    var fullText: CharSequence? = null
        private set

    init {
        ellipsize = TextUtils.TruncateAt.END
    }

    /** [listener] gets the full text and whether it is cut. */
    fun setOnTextStateChanged(listener: (CharSequence?, Boolean) -> Unit) {
        onTextStateChanged = listener
    }

    fun isEllipsized(): Boolean = layout?.let { layout -> (0 until layout.lineCount).any { layout.getEllipsisCount(it) > 0 } } == true

    override fun setText(text: CharSequence?, type: BufferType?) {
        fullText = text
        super.setText(text, type)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onTextStateChanged?.invoke(fullText, isEllipsized())
    }
}
