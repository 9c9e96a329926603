package tv.vhx.util.imaging

import android.widget.ImageView
import com.bumptech.glide.Glide
import tv.vhx.R

object ImageHelper {
    /** Loads the image at [url] into the view; the placeholder shows until then, or for a blank address. */
    fun load(imageView: ImageView, url: String) {
        Glide.with(imageView).load(url.ifBlank { null }).placeholder(R.drawable.placeholder).into(imageView)
    }
}
