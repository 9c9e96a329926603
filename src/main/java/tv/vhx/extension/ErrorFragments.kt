package tv.vhx.extension

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import tv.vhx.tv.TvErrorFragment
import tv.vhx.video.GeoBlockedContentException

/** The content is not offered in the viewer's country. */
fun Throwable?.isGeoBlockingException(): Boolean = this is GeoBlockedContentException

/** Shows the error screen over [containerId] with the message [errorMapper] gives and a Retry button; once at a time. */
fun Fragment.showErrorFragment(@IdRes containerId: Int, errorMapper: () -> String, retry: () -> Unit) {
    if (childFragmentManager.fragments.any { it is TvErrorFragment }) return
    childFragmentManager.beginTransaction().add(containerId, TvErrorFragment.newInstance(errorMapper(), retry)).commitNowAllowingStateLoss()
}

/** Takes the error screen away, then runs [onRemoved]. */
fun Fragment.removeErrorFragment(onRemoved: (() -> Unit)?) {
    val errors = childFragmentManager.fragments.filterIsInstance<TvErrorFragment>().ifEmpty { return }
    childFragmentManager.beginTransaction().apply { errors.forEach(::remove) }.commitNowAllowingStateLoss()
    onRemoved?.invoke()
}
