package tv.vhx.util.imaging

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** The app's Glide entry, in place of the one Glide's annotation processor generates: the app sets no module options. */
object GlideApp {
    fun with(context: Context): RequestManager = Glide.with(context)
}
