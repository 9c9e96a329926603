package tv.vhx.ui.subscription.stepviews

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import tv.vhx.R
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/** One step of a gate: a logo, a title and a description over the step's own content. */
abstract class StepFragment : Fragment() {

    private var root: View? = null

    /** The step's own content, which [hideActionButtons] hides while the step waits. */
    var contentView: View? = null
        private set

    var logoDrawable: Drawable? = null
        set(value) {
            field = value
            findViewById<ImageView>(R.id.step_logo)?.setImageDrawable(value)
        }

    val authViewModel: AuthViewModel by activityViewModels()

    /** Builds the step's content into [container]. */
    abstract fun createContentView(container: ViewGroup)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.subscription_step_layout, container, false).also {
            root = it
            it.findViewById<ImageView>(R.id.step_logo)?.setImageDrawable(logoDrawable)
            contentView = it.findViewById<ViewGroup>(R.id.step_content)!!.also(::createContentView)
        }

    /** A step that shows, or comes back, puts the focus on its first action or field (the D-pad's). */
    override fun onResume() {
        super.onResume()
        // Posted: a view not yet in its window is in touch mode and takes no focus.
        contentView?.post { contentView?.requestFocus() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        root = null
        contentView = null
    }

    fun <T : View> findViewById(@IdRes id: Int): T? = root?.findViewById(id)

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.step_title)?.text = title
    }

    fun setDescription(description: String) {
        findViewById<TextView>(R.id.step_description)?.text = description
    }

    fun showLoading() {
        findViewById<View>(R.id.step_loading)?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<View>(R.id.step_loading)?.visibility = View.GONE
    }

    fun showActionButtons() {
        contentView?.visibility = View.VISIBLE
        contentView?.requestFocus()
    }

    fun hideActionButtons(onEnd: () -> Unit = {}) {
        contentView?.visibility = View.INVISIBLE
        onEnd()
    }

    /** Tells the gate what the viewer asked for: one of the "GateFragment.*" events. */
    fun sendStepEvent(event: String) =
        parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT, bundleOf(GateFragment.STEP_EVENT to event))

    /** Adds a text field; on TV it sits in a [TvIasActionView], which hands it the focus. */
    protected fun ViewGroup.addField(@IdRes id: Int, @StringRes hint: Int, type: Int): EditText {
        val field = AppCompatEditText(context).also {
            it.id = id
            it.setHint(hint)
            it.inputType = type
            it.isFocusableInTouchMode = true
        }
        addView(if (Device.isTv) TvIasActionView(context).apply { addView(field) } else field)
        return field
    }

    /** Adds an action: a [TvIasActionView] on TV, an [IconDescriptionButton] on phones. */
    protected fun ViewGroup.addAction(@IdRes id: Int, title: String, onClick: () -> Unit): View {
        val action = if (Device.isTv) TvIasActionView(context).apply { setTitle(title) } else IconDescriptionButton(context).apply { setTitle(title) }
        action.id = id
        action.setOnClickListener { onClick() }
        ThemeManager.tintBackground(action)
        addView(action)
        return action
    }
}
