/*
 * Checks text against Android's email pattern; null is no email.
 */
package tv.vhx.extension

import android.util.Patterns

fun String?.isEmail(): Boolean = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
