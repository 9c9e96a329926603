package tv.vhx.util.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import tv.vhx.R
import tv.vhx.VHXApplication

/** The brand's look, as the themes give it. */
object ThemeManager {

    /** Black text on a light background, white on a dark one. */
    fun getTextColor(backgroundColor: Int): Int = if (ColorUtils.calculateLuminance(backgroundColor) > 0.5) Color.BLACK else Color.WHITE

    /** What an image shows until it has loaded. */
    fun getPlaceholderDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, R.drawable.placeholder)

    fun getActionBarColor(context: Context?): Int = getAttributeColor(context, R.attr.colorPrimary)

    fun getActionBarTintColor(context: Context?): Int = getTextColor(getActionBarColor(context))

    /** The drawable resource a theme attribute names. */
    @DrawableRes
    fun getAttributeDrawable(context: Context?, @AttrRes attr: Int): Int = resolve(context, attr).resourceId

    /** The dimension resource a theme attribute names. */
    fun getAttributeDimension(context: Context?, @AttrRes attr: Int): Int = resolve(context, attr).resourceId

    fun getAttributeColor(context: Context?, @AttrRes attr: Int): Int = resolve(context, attr).data

    fun getTintedDrawable(context: Context, @DrawableRes res: Int, color: Int): Drawable? =
        ContextCompat.getDrawable(context, res)?.mutate()?.apply { setTint(color) }

    private fun resolve(context: Context?, attr: Int) = TypedValue().also { context?.theme?.resolveAttribute(attr, it, true) }

    /** Gives the views' backgrounds a dark amber, readable under white text, while they are focused or pressed. */
    fun tintBackground(vararg views: View?) {
        val context = VHXApplication.context
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_pressed), intArrayOf()),
            intArrayOf(ContextCompat.getColor(context, R.color.tv_focus), ContextCompat.getColor(context, R.color.tv_focus), ContextCompat.getColor(context, R.color.gate_action)),
        )
        views.forEach { it?.backgroundTintList = tint }
    }
}
