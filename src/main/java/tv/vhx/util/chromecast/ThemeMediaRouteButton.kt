/*
 * Tints the cast button's route indicator: each drawable handed in is kept and tinted with
 * tintColor, and a later tintColor change re-tints the kept drawable.
 */
package tv.vhx.util.chromecast

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.mediarouter.app.MediaRouteButton

/** The cast button, its icon tinted with [tintColor]. */
class ThemeMediaRouteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MediaRouteButton(context, attrs) {

    private var indicator: Drawable? = null

    var tintColor: Int = Color.WHITE
        set(value) {
            field = value
            indicator?.setTint(value)
        }

    override fun setRemoteIndicatorDrawable(drawable: Drawable?) {
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        indicator = drawable?.mutate()?.apply { setTint(tintColor) }
        super.setRemoteIndicatorDrawable(indicator)
    }
}
