/*
 * Two text views used by the comment box: an avatar that shows initials until a picture loaded
 * with Glide replaces them, and a send button that fades while disabled.
 */
package tv.vhx.comment

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

/** The commenter's picture; their initials until it loads, or when they have none. */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    fun setInitialsFromString(name: String) {
        // Takes the first letter of each of the first two non-blank parts split at space, dot or
        // at-sign; example: "first.last@host" gives "FL", and an empty name gives no text.
        text = name.split(' ', '.', '@').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    }

    fun loadAvatarFromUrl(url: String?) {
        // With no URL the initials stay as the only content.
        url ?: return
        Glide.with(this).load(url).circleCrop().into(object : CustomViewTarget<AvatarView, Drawable>(this) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // The picture becomes the background and the initials are cleared so they are not
                // drawn over it.
                view.background = resource
                view.text = ""
            }

            // A failed load keeps the initials; clearing also leaves the view as it is.
            override fun onLoadFailed(errorDrawable: Drawable?) = Unit
            override fun onResourceCleared(placeholder: Drawable?) = Unit
        })
    }
}

/** The send button, faded while disabled. */
class SendButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setEnabledWithAlpha(enabled: Boolean) {
        isEnabled = enabled
        // Faded to 40% opacity while disabled, fully opaque while enabled.
        alpha = if (enabled) 1f else 0.4f
    }
}
