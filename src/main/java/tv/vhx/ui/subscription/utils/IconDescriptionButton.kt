package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A gate's action on phones: a button with a title and, set in the layout, an icon. */
class IconDescriptionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    fun setTitle(title: String) {
        text = title
    }
}
