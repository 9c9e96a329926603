package tv.vhx

import android.graphics.Color
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.Screen

/** A screen of the phone home; on the modal layout (tablets) it shows as a card over a dimmed back. */
abstract class ModalBaseFragment : Fragment() {

    private var useModalLayout = false
    private var noNetworkOverlay: View? = null

    /** The inflated layout, without the frame around it. */
    var contentView: View? = null
        private set

    /** The screen analytics and gates name this one by; null while unset. */
    open val screen: Screen? = null

    val homeActivity: HomeActivity? get() = activity as? HomeActivity

    fun setUseModalLayout(useModalLayout: Boolean) {
        this.useModalLayout = useModalLayout
    }

    /** Inflates the layout in a frame, with a no-network notice over it while the device is offline. */
    fun inflate(inflater: LayoutInflater, @LayoutRes layoutRes: Int, container: ViewGroup?): View = FrameLayout(inflater.context).apply {
        if (useModalLayout) {
            val margin = resources.getDimensionPixelSize(R.dimen.modal_margin)
            setBackgroundColor(0x99000000.toInt())
            setPadding(margin, margin, margin, margin)
        }
        contentView = inflater.inflate(layoutRes, this, false).also(::addView)
        noNetworkOverlay = TextView(context).apply {
            setText(R.string.no_network)
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            setTextColor(Color.WHITE)
            isVisible = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null
        }.also(::addView)
    }

    fun hideNoNetworkOverlay() {
        noNetworkOverlay?.isVisible = false
    }

    /** True when the screen handled Back itself. */
    open fun onBackPressed(): Boolean = false

    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean = false

    fun findViewById(@IdRes id: Int): View? = view?.findViewById(id)
}
