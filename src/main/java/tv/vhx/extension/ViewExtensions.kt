package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.widget.doAfterTextChanged

/** Runs [action] on a click of the enabled view; clicks closer than [debounceMillis] to the last one are dropped. */
fun View.onClick(debounceMillis: Long = 500, action: () -> Unit) {
    var last = -debounceMillis
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (isEnabled && now - last >= debounceMillis) {
            last = now
            action()
        }
    }
}

fun Long?.orZero(): Long = this ?: 0L

/** Null keeps that margin. */
fun View.setMargins(left: Int?, top: Int?, right: Int?, bottom: Int?) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.setMargins(left ?: it.leftMargin, top ?: it.topMargin, right ?: it.rightMargin, bottom ?: it.bottomMargin)
        layoutParams = it
    }
}

/** Null keeps that padding. */
fun View.setPadding(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) =
    setPadding(left ?: paddingLeft, top ?: paddingTop, right ?: paddingRight, bottom ?: paddingBottom)

fun Context.getAsActivity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.getAsActivity()

fun ViewGroup.inflate(@LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

/** [onChanged] gets the text after each change. */
fun TextView.addOnTextChangedListener(onChanged: (CharSequence) -> Unit) {
    doAfterTextChanged { onChanged(it ?: "") }
}
