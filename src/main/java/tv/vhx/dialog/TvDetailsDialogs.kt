package tv.vhx.dialog

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Date
import tv.vhx.R
import tv.vhx.util.DateUtils

/** A live event not started yet: when it starts, if known. */
fun showLiveEventContentNotAvailable(fragment: Fragment, scheduledAt: Date?) = fragment.showMessage(
    scheduledAt?.let { fragment.getString(R.string.live_event_not_started_date_text, DateUtils.getLiveEventScheduledFormattedTime(it)) }
        ?: fragment.getString(R.string.live_event_not_started_text)
)

/** Pre-ordered content plays from its release date, if known. */
fun showPreOrderContentNotAvailable(fragment: Fragment, releaseDate: Date?) = fragment.showMessage(
    releaseDate?.let { fragment.getString(R.string.product_preorder_purchased_content_error_message_text, DateUtils.getPreOrderFormattedTime(it)) }
        ?: fragment.getString(R.string.product_preorder_purchased_content_error_message_unknown_date_text)
)

/** Nothing on TV sells this item: the viewer gets it on the site. */
fun showTvTvodUnavailableError(fragment: Fragment) = fragment.showMessage(fragment.getString(R.string.tvod_unavailable_tv_text))

private fun Fragment.showMessage(message: String) {
    context?.let { AlertDialog.Builder(it).setMessage(message).setPositiveButton(android.R.string.ok, null).show() }
}
