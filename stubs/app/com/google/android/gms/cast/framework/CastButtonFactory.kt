/*
 * Stand-in for the Cast SDK's CastButtonFactory (play-services-cast-framework, which no registry
 * reached here serves): gives a menu's media route button the selector of cast devices. No cast
 * device is ever found here, so the button stays hidden.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector

object CastButtonFactory {
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, menu: Menu, menuResourceId: Int): MenuItem? = menu.findItem(menuResourceId)?.also {
        (it.actionView as? MediaRouteButton)?.routeSelector =
            MediaRouteSelector.Builder().addControlCategory("com.google.android.gms.cast.CATEGORY_CAST").build()
    }
}
