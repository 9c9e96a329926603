package tv.vhx.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates as the viewer reads them, in the device's time zone. */
object DateUtils {
    fun getPreOrderFormattedTime(date: Date): String = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(date)

    fun getLiveEventScheduledFormattedTime(date: Date): String = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(date)
}
