package tv.vhx.util.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDialogFragment
import tv.vhx.R

/** A dialog whose content lies on a card with rounded top corners; subclasses fill the card. */
open class RoundedBottomSheetDialogFragment : AppCompatDialogFragment() {

    open fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            setBackgroundResource(R.drawable.rounded_card)
            onCreateCardView(inflater, this, savedInstanceState)
        }
}
