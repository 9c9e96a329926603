package tv.vhx.util.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication

/** The brand's look, as the themes give it. */
object ThemeManager {

    /** The drawable resource a theme attribute names. */
    @DrawableRes
    fun getAttributeDrawable(context: Context?, @AttrRes attr: Int): Int =
        TypedValue().also { context?.theme?.resolveAttribute(attr, it, true) }.resourceId

    /** Gives the views' backgrounds the brand's accent while they are focused or pressed. */
    fun tintBackground(vararg views: View?) {
        val context = VHXApplication.context
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_pressed), intArrayOf()),
            intArrayOf(ContextCompat.getColor(context, R.color.brand_accent), ContextCompat.getColor(context, R.color.brand_accent), ContextCompat.getColor(context, R.color.gate_action)),
        )
        views.forEach { it?.backgroundTintList = tint }
    }
}
