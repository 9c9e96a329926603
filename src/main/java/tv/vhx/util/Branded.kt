package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/** The brand's settings, read from res/values/branded.xml. */
object Branded {

    private val resources get() = VHXApplication.context.resources

    val appName: String get() = VHXApplication.getString(R.string.app_name)
    val siteId: Int get() = resources.getInteger(R.integer.branded_site_id)
    val productId: Long get() = resources.getInteger(R.integer.branded_product_id).toLong()
    val isFree: Boolean get() = resources.getBoolean(R.bool.branded_is_free)
    val disableWelcomeGate: Boolean get() = resources.getBoolean(R.bool.branded_disable_welcome_gate)

    fun getAppId(): String = VHXApplication.context.packageName
}
