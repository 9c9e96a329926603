package tv.vhx.controllers

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.ui.item.ItemContext

/** Reminds the viewer of a live video or event through the calendar. */
class SetReminderController(private val context: Context) {

    /** Opens the calendar's new event for the item, at its scheduled start. */
    fun forItem(itemContext: ItemContext<*>) {
        val item = itemContext.item
        val start = (item as? OttVideo)?.scheduledAt ?: (item as? LiveEvent)?.scheduledAt
        context.startActivity(
            Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.TITLE, item.title)
                .apply { start?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time) } }
        )
    }
}
