/*
 * Shows a given text in a plain dialog, as one text view inside a scroll view.
 */
package tv.vhx.tv.details

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

/** The item's whole description, for a body cut at three lines. */
class TvItemDescriptionDialog(context: Context, private val text: String) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ScrollView(context).apply {
            // The scroll view takes focus so that D-pad keys reach it and scroll the long text.
            isFocusable = true
            addView(TextView(context).apply { text = this@TvItemDescriptionDialog.text })
        })
    }
}
