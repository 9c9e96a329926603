/*
 * Stand-in for the device that loads the app: Robolectric plays the phone or the TV.
 * It launches the launcher activity of the device chosen, reads commands from standard input
 * and does what a device would (keys, taps, typing, time passing, screenshots), printing what
 * it did and the texts on screen. Keys go to the top window (a dialog while one shows). It holds
 * no app logic. Started activities of the app stack up as in the device's task: Back or finish()
 * brings back the one beneath. It also starts the API server replacement (ApiServer) on this machine and points
 * the app's base URL at it.
 *
 *   key <KEYCODE name>   e.g. key DPAD_DOWN
 *   tap <view id name>   e.g. tap start_sign_in_button
 *   tap <shown text>     e.g. tap Sign in (what a touch on that text clicks, top window first)
 *   type <text>          into the focused field
 *   back
 *   wait <ms>
 *   shot <name>          writes target/shots/<name>.png
 */
package tv.vhx.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tv.vhx.VHXApplication
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlin.system.exitProcess

/** The transcript, on standard output; what the app and its libraries print goes to standard error. */
private val transcript = PrintStream(FileOutputStream(FileDescriptor.out), true)

fun main(args: Array<String>) {
    System.setOut(System.err)
    System.setProperty("host.device", args.firstOrNull() ?: "tv")
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { transcript.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {

    /** The task: the activity on top is the one shown. */
    private val task = ArrayDeque<ActivityController<out Activity>>()
    private val activity get() = task.last().get()

    @Test
    fun run() {
        val tv = System.getProperty("host.device") == "tv"
        if (tv) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi")
        // A TV has no touch screen: out of touch mode, each screen and dialog shown takes the focus.
        if (tv) InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val app = RuntimeEnvironment.getApplication()
        VHXApplication.preferences.baseUrl = ApiServer().start()
        val category = if (tv) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER
        val intent = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL).first().activityInfo.name
        task.add(Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java), intent).setup())
        pass(500)
        report("started $launcher")
        var commands = 0
        generateSequence { readLine() }.map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            commands++
            report(execute(it))
        }
        if (commands == 0) report(execute("shot first"))
    }

    private fun execute(line: String): String {
        val command = line.substringBefore(' ')
        val argument = line.substringAfter(' ', "")
        val current = currentActivity()
        when (command) {
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$argument")
                val target = roots().last()
                if (!leaveTouchMode(target, code)) {
                    if (!target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))) moveFocus(target, code)
                    target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            "back" -> roots().last().pressBack()
            "tap" -> {
                val id = current.resources.getIdentifier(argument, "id", current.packageName)
                val view = (if (id == 0) null else roots().reversed().firstNotNullOfOrNull { it.findViewById<View>(id) })
                    ?: return touch(argument) ?: "no view $argument"
                // A touch focuses a field that takes the focus in touch mode, then clicks.
                if (view.isFocusableInTouchMode) view.requestFocus()
                view.performClick()
            }
            "type" -> (roots().reversed().firstNotNullOfOrNull { it.findFocus() as? EditText } ?: return "no focused field").append(argument)
            "wait" -> pass(argument.toLong())
            "shot" -> {
                val root = roots().last()
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/shots/$argument.png").apply { parentFile.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                return "shot ${file.path}"
            }
            else -> return "unknown command: $line"
        }
        pass(300)
        return line
    }

    /**
     * What the framework does with a D-pad key in touch mode: it leaves touch mode (its window's
     * ViewRootImpl does), and the key is used up when that only gave the first view the focus.
     */
    private fun leaveTouchMode(root: View, code: Int): Boolean {
        if (!root.isInTouchMode || code !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER) return false
        val viewRoot = root.parent
        return viewRoot.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(viewRoot, false) as Boolean
    }

    /** What the framework does with a D-pad key that no view handled: moves the focus that way, or with none focused, focuses the default view. */
    private fun moveFocus(root: View, code: Int) {
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return
        }
        val focused = root.findFocus() ?: return run { root.restoreDefaultFocus() }
        val next = focused.focusSearch(direction)
        if (next == null || next == focused || !next.requestFocus(direction)) root.dispatchUnhandledMove(focused, direction)
    }

    private fun View.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Lets time pass on the main looper while background threads (network, Rx) run for real. */
    private fun pass(ms: Long) {
        var left = ms
        do {
            Thread.sleep(minOf(left, 50))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            // A frame: Robolectric draws none, so pre-draw listeners (transitions, text fitting) would never run.
            activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()
            left -= 50
        } while (left > 0)
    }

    /**
     * A finger on the shown text, top window first and there on what is drawn on top: the window
     * hands the touch to the view under it (a list row, a button, a field, which it focuses).
     */
    private fun touch(text: String): String? {
        fun views(view: View): Sequence<View> = sequence {
            yield(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
        }
        for (root in roots().reversed()) {
            val shown = views(root).lastOrNull { it.isShown && it is TextView && it.text.trim().toString().equals(text, ignoreCase = true) } ?: continue
            val at = IntArray(2).also(shown::getLocationInWindow)
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + shown.width / 2f, at[1] + shown.height / 2f, 0))
            }
            pass(300)
            return "tap $text"
        }
        return null
    }

    private fun currentActivity(): Activity {
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            val name = next.component?.className
            if (name == null) { transcript.println("> outside the app: ${next.action}"); continue }
            val top = task.last().pause().stop()
            if (next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) task.onEach { it.destroy() }.clear()
            else if (top.get().isFinishing) task.removeLast().destroy()
            task.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), next).setup())
            pass(300)
        }
        // Back or finish() ends the activity: the one beneath comes back, resumed.
        while (activity.isFinishing && task.size > 1) {
            task.removeLast().pause().stop().destroy()
            task.last().restart().resume()
            pass(300)
        }
        return activity
    }

    private fun roots(): List<View> =
        listOf(currentActivity().window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun report(what: String) {
        transcript.println("> $what")
        roots().forEach { root -> texts(root).forEach { transcript.println("  $it") } }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            .mapIndexed { i, text -> if (i == 0 && view.isFocused && view !is AdapterView<*>) "[focused] $text" else text }
        view is CompoundButton && view.text.isBlank() -> listOf(if (view.isChecked) "[on]" else "[off]")
        // A list's row is marked while it is the list's selection (the D-pad's).
        view is TextView && view.text.isNotBlank() -> listOf((if (view.isFocused || view.isSelected && view.parent is AdapterView<*>) "[focused] " else "") + view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
