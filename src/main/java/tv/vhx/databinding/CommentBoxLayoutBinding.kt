/*
 * Holds the views of the comment box layout, found once by id when it is inflated.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import tv.vhx.R
import tv.vhx.comment.AvatarView
import tv.vhx.comment.SendButton

/** The views of layout comment_box_layout. */
class CommentBoxLayoutBinding(
    val root: View,
    val commentBoxContent: View,
    val avatarView: AvatarView,
    val commentBoxInput: EditText,
    val sendButton: SendButton,
    val clickArea: View,
    val sendProgressBar: View,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CommentBoxLayoutBinding {
            // Inflates against the parent without attaching, so the parent's layout params apply,
            // then adds the view itself when asked; with a null parent nothing is attached.
            val view = inflater.inflate(R.layout.comment_box_layout, parent, false).also { if (attachToParent) parent?.addView(it) }
            // Each id must exist in the layout, or `!!` throws here.
            return CommentBoxLayoutBinding(
                view, view.findViewById(R.id.comment_box_content)!!, view.findViewById(R.id.avatar_view)!!, view.findViewById(R.id.comment_box_input)!!,
                view.findViewById(R.id.send_button)!!, view.findViewById(R.id.click_area)!!, view.findViewById(R.id.send_progress_bar)!!,
            )
        }
    }
}
