package tv.vhx.tv

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.R

/** A screen's error: its message and a Retry button, which takes the focus. */
class TvErrorFragment : Fragment() {

    private var retry: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            setBackgroundResource(R.color.gate_background)
            addView(TextView(context).apply { text = requireArguments().getString(MESSAGE) })
            addView(Button(context).apply {
                id = R.id.error_retry
                setText(R.string.retry)
                setOnClickListener { retry?.invoke() }
            })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.error_retry)?.requestFocus()
    }

    companion object {
        private const val MESSAGE = "TvErrorFragment.message"

        fun newInstance(message: String, retry: () -> Unit) =
            TvErrorFragment().apply { arguments = bundleOf(MESSAGE to message); this.retry = retry }
    }
}
