/*
 * Helpers for input forms: a lambda form of TextWatcher, hiding the soft keyboard, and enabling a
 * view together with its direct children.
 */
package tv.vhx.extension

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.view.children

/** Calls [onTextChanged] with TextWatcher.onTextChanged's arguments on every edit. */
fun TextView.addOnTextChangedListener(onTextChanged: (text: CharSequence?, start: Int, before: Int, count: Int) -> Unit) =
    addTextChangedListener(object : TextWatcher {
        // Only onTextChanged is passed on; the other two TextWatcher callbacks do nothing.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onTextChanged(s, start, before, count)
        override fun afterTextChanged(s: Editable?) = Unit
    })

/**
 * Flag 0 hides the keyboard with no special hide flags.
 */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/** Enables or disables the view with all it holds, and dims it while disabled. */
fun View.setFullyEnabled(enabled: Boolean) {
    // Only direct children change their enabled state; deeper descendants are left as they are.
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.5f
    (this as? ViewGroup)?.children?.forEach { it.isEnabled = enabled }
}
