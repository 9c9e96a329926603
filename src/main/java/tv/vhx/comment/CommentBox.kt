/*
 * Shows a comment input row whose text field cannot be typed into directly: a tap opens
 * CommentBoxDialog, which writes its text back into the field and can press the send button.
 * render applies a State, setting visibility, hint, one-time bottom padding, send button
 * enablement and the posting spinner. It also binds the tap and send handlers to that state's
 * onAction. Every render closes any open dialog.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.onClick
import tv.vhx.extension.setPadding
import tv.vhx.ui.StatefulView

class CommentBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), StatefulView<CommentBox.State> {

    /**
     * hasPermissionToComment has no default. onAction receives the Post and RequestPermission
     * actions raised by the handlers bound in render.
     */
    data class State(
        val isVisible: Boolean = true,
        val text: String = "",
        val hasPermissionToComment: Boolean,
        val replyMode: Boolean = false,
        val isPosting: Boolean = false,
        val onAction: (CommentBoxAction) -> Unit = {}
    )

    sealed class CommentBoxAction {
        class Post(val content: String) : CommentBoxAction()
        class RequestPermission(val onPermissionGranted: () -> Unit) : CommentBoxAction()
    }

    private val binding = CommentBoxLayoutBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Starts as the layout's padding and is replaced by a dimension on the first render only.
     */
    private var containerDefaultPaddingBottom = binding.commentBoxContent.paddingBottom
    /**
     * Once true, later renders that switch between reply and post mode change only the hint, never
     * the padding.
     */
    private var defaultPaddingSet = false

    init {
        with(binding) {
            with(avatarView) {
                // The login state is read once, at construction, so later logins do not show the
                // avatar.
                visibility = if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE
                loadAvatarFromUrl(VHXApplication.preferences.userAvatar.medium)
                setInitialsFromString(VHXApplication.preferences.validUserName)
            }

            // Also fires for text set programmatically, such as text written back from the dialog,
            // which keeps the send button in step.
            commentBoxInput.addOnTextChangedListener({ text ->
                sendButton.setEnabledWithAlpha(text.toString().isNotBlank())
            })
        }
    }

    override fun render(state: State) {
        visibility = if (state.isVisible) View.VISIBLE else View.GONE
        binding.commentBoxInput.apply {
            // The field never takes focus, so no keyboard opens inline and all typing happens in
            // the dialog.
            isFocusable = false
            isClickable = false
        }
        if (state.replyMode) {
            if (!defaultPaddingSet) {
                containerDefaultPaddingBottom = context.resources.getDimension(R.dimen.video_details_comment_box_padding_bottom_on_reply).toInt()
                binding.commentBoxContent.setPadding(bottom = containerDefaultPaddingBottom)
                defaultPaddingSet = true
            }
            binding.commentBoxInput.setHint(R.string.item_details_comments_add_reply_placeholder_text)
        } else if (!state.replyMode) {
            if (!defaultPaddingSet) {
                containerDefaultPaddingBottom = context.resources.getDimension(R.dimen.video_details_comment_box_padding_bottom_on_post).toInt()
                binding.commentBoxContent.setPadding(bottom = containerDefaultPaddingBottom)
                defaultPaddingSet = true
            }
            binding.commentBoxInput.setHint(R.string.item_details_comments_add_comment_placeholder_text)
        }
        binding.clickArea.visibility = View.VISIBLE
        // The input itself is not focusable; tapping it opens the comment dialog instead
        binding.clickArea.onClick {
            // The handler captures this render's state. Without permission, the RequestPermission
            // callback opens the dialog once permission is granted.
            if (state.hasPermissionToComment) {
                showCommentBoxDialog()
            } else {
                state.onAction(CommentBoxAction.RequestPermission { showCommentBoxDialog() })
            }
        }
        // Text is only set when it differs, because setText notifies text watchers and resets the
        // cursor. If state.text and the field both hold "hi", nothing happens.
        if (state.text != binding.commentBoxInput.text.toString()) binding.commentBoxInput.setText(state.text)
        binding.sendButton.setEnabledWithAlpha(state.text.isNotBlank())
        if (state.isPosting) {
            // INVISIBLE keeps the button's space, so swapping in the progress bar does not shift
            // the layout.
            binding.sendButton.visibility = View.INVISIBLE
            binding.sendProgressBar.visibility = View.VISIBLE
        } else if (!state.isPosting) {
            binding.sendButton.visibility = View.VISIBLE
            binding.sendProgressBar.visibility = View.GONE
        }
        binding.sendButton.onClick {
            // Posts the field's text at tap time, not state.text.
            state.onAction(CommentBoxAction.Post(binding.commentBoxInput.text.toString()))
        }
        CommentBoxDialog.dismiss(context)
    }

    internal fun showCommentBoxDialog() {
        // The dialog is seeded with the field's text and hint. Its first callback copies the
        // edited text back, and its second clicks the send button, which posts through the handler
        // bound by the last render.
        val text: CharSequence = binding.commentBoxInput.text
        val hint: CharSequence? = binding.commentBoxInput.hint
        val userName = VHXApplication.preferences.userName
        val userAvatarUrl = VHXApplication.preferences.userAvatar.medium
        val userState = CommentBoxDialog.State.User(userName, userAvatarUrl)
        CommentBoxDialog.show(context, CommentBoxDialog.State(text, hint, userState, {
            binding.commentBoxInput.setText(it)
        }, {
            binding.sendButton.performClick()
        }))
    }

    /**
     * Closes the dialog, since that is where the keyboard is shown.
     */
    fun hideKeyboard() {
        CommentBoxDialog.dismiss(context)
    }
}
