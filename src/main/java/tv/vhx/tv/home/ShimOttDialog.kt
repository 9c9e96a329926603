package tv.vhx.tv.home
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
class OttDialog : DialogFragment() {
    fun showProgress() = this
    fun setOnCancelListener(l: () -> Unit) = this
    fun showAllowingStateLoss(fm: FragmentManager, tag: String?) = show(fm, tag)
    companion object { fun newInstance(messageRes: Int = 0) = OttDialog() }
}
