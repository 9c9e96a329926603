package tv.vhx.ui.subscription

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A gate's action on TV: a title (`android:text`) over what the view holds, such as a text field
 * ([tv.vhx.R.id.input]). It takes the focus itself, unless it holds a field: the field takes it.
 */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val title = TextView(context).apply { setTextColor(Color.WHITE) }

    init {
        orientation = VERTICAL
        isFocusable = true
        isClickable = true
        setPadding(24, 12, 24, 12)
        setBackgroundColor(0xFF424242.toInt())
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            title.text = getText(0)
            recycle()
        }
        addView(title)
    }

    fun setTitle(text: String) {
        title.text = text
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is EditText) {
            isFocusable = false
            setAddStatesFromChildren(true)
        }
    }
}
