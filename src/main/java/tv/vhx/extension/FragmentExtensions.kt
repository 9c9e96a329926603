package tv.vhx.extension

import androidx.fragment.app.FragmentManager

/** Pops the top back-stack entry unless there is none or the state is already saved (popping then would throw); true when popped. */
fun FragmentManager.popBackStackAllowingStateLoss(): Boolean =
    (backStackEntryCount > 0 && !isStateSaved).also { if (it) popBackStack() }
