package tv.vhx.extension

import android.view.View
import android.view.ViewGroup

/** The group's children, in order. */
val ViewGroup.children: List<View> get() = List(childCount) { getChildAt(it) }

fun ViewGroup.children(): List<View> = children
