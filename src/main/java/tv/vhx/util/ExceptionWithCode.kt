package tv.vhx.util

/** A failure that carries a code for support to tell it apart. */
open class ExceptionWithCode(val code: Int, message: String, exception: Exception? = null) : Exception(message, exception)
