package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener

/** A card in the rows below the details opens its item, through the home activity. */
class ItemClickListener(private val fragment: Fragment) : OnCardItemViewClickedListener {

    override fun getNavigationController() = fragment.activity as? NavigationController

    override fun getItemRouter() = ItemRouter(Screen.COLLECTION_DETAIL)
}
