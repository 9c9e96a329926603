package tv.vhx.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient

/** Shows [ManageDevicesDialog] on the back stack of this fragment manager, whose owner gets its results. */
fun FragmentManager.showTvManageDevicesDialog() {
    ManageDevicesDialog().show(beginTransaction().addToBackStack(null), null)
}

/**
 * Lists the devices signed in to the customer's account. Its answer goes to the fragment manager
 * it is shown in, as the result "concurrent_view" with "concurrent_action_key":
 * "manage_devices_signed_out" (sign the other devices out) or "manage_devices_cancel".
 */
class ManageDevicesDialog : DialogFragment() {

    private var loading: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.manage_devices_title)
            .setMessage(R.string.manage_devices_loading)
            .setPositiveButton(R.string.manage_devices_sign_out_others) { _, _ -> answer("manage_devices_signed_out") }
            .setNegativeButton(android.R.string.cancel) { _, _ -> answer("manage_devices_cancel") }
            .create()
        loading = AccessApiClient.devices().subscribe(
            { devices -> dialog.setMessage(devices.joinToString("\n") { if (it.current) getString(R.string.manage_devices_this_device) else it.name }) },
            { dialog.setMessage(getString(R.string.manage_devices_error)) }
        )
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) = answer("manage_devices_cancel")

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }

    private fun answer(action: String) =
        parentFragmentManager.setFragmentResult("concurrent_view", bundleOf("concurrent_action_key" to action))
}
