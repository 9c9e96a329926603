/*
 * Classifies the current device from the app context's configuration, which is read again on each
 * access. The three boolean flags are derived from type.
 */
package tv.vhx.util

import android.content.Context
import android.content.res.Configuration
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TABLET, TV }

    private val context: Context get() = VHXApplication.context

    /** TV under Android's television UI mode, TABLET from a smallest width of 600dp, else PHONE. */
    val type: Type
        get() {
            val configuration = context.resources.configuration
            return when {
                // Masked so that only the UI mode's type bits are compared. The check comes before
                // the width test, so a wide TV still counts as TV.
                configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
                configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
                else -> Type.PHONE
            }
        }

    val isTv: Boolean get() = type == Type.TV
    val isTablet: Boolean get() = type == Type.TABLET
    /**
     * True for tablets as well as phones, since it is only the negation of isTv.
     */
    val isMobile: Boolean get() = !isTv
    val isFireTv: Boolean get() = context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    val orientation: Int get() = context.resources.configuration.orientation
}
