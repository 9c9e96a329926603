package tv.vhx.settings

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreferenceCompat

class CustomPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs)

class CustomSwitchPreferenceCompat(context: Context, attrs: AttributeSet?) : SwitchPreferenceCompat(context, attrs)

class CustomPreferenceCategory(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs)

/**
 * A list whose choice lives outside the preference: [setGetSelectedValue] tells which entry value
 * is chosen (shown as the summary and checked in the picker), and the picker hands the index of
 * the entry picked to [setItemSelectedListener].
 */
class CustomListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {

    private var onItemSelected: (Int) -> Unit = {}
    private var selectedValue: () -> String? = { value }

    fun setItemSelectedListener(listener: (Int) -> Unit) {
        onItemSelected = listener
    }

    fun setGetSelectedValue(getter: () -> String?) {
        selectedValue = getter
        notifyChanged()
    }

    override fun getSummary(): CharSequence? = entries?.getOrNull(findIndexOfValue(selectedValue()))

    override fun onClick() {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(entries, findIndexOfValue(selectedValue())) { dialog, which ->
                dialog.dismiss()
                onItemSelected(which)
                notifyChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
