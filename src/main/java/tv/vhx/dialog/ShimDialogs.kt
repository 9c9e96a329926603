package tv.vhx.dialog
import androidx.fragment.app.FragmentManager
fun FragmentManager.showTvManageDevicesDialog() = Unit
