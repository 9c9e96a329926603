package tv.vhx.extension

import android.util.Log

/** Writes a message, or a throwable's description, to the debug log. */
fun debugLog(tag: String, message: Any?) {
    Log.d(tag, message.toString())
}

/** The calling class and function, as a log tag. */
val Any.stackTag: String
    get() = Throwable().stackTrace[1].let { "${it.className.substringAfterLast('.')}.${it.methodName}" }
