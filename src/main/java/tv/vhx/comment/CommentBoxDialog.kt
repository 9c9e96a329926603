/*
 * Builds the comment-writing dialog in code: an avatar beside an input seeded with the state's
 * text, and a Post button. Edits are pushed back through `onTextChanged` and posting through
 * `onPost`, so the caller keeps the real text. Open dialogs are remembered per Context, which
 * keeps at most one per Context and lets `dismiss` close it from outside.
 */
package tv.vhx.comment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.extension.addOnTextChangedListener
import java.util.WeakHashMap

/** The dialog in which a comment is written: it edits a copy of the comment box's text and posts it. */
object CommentBoxDialog {

    /**
     * A snapshot taken by `show`; the dialog never writes back into it, only into the callbacks.
     */
    class State(
        val text: CharSequence,
        val hint: CharSequence?,
        val user: User,
        val onTextChanged: (CharSequence) -> Unit,
        val onPost: () -> Unit,
    ) {
        class User(val userName: String?, val avatarUrl: String?)
    }

    /**
     * Weak keys let an entry go once its Context is no longer referenced elsewhere.
     */
    private val dialogs = WeakHashMap<Context, Dialog>()

    /** Post is enabled while the text is not blank. */
    fun show(context: Context, state: State) {
        // Closes any dialog already shown for this Context before the new one replaces it in the
        // map.
        dismiss(context)
        val input = EditText(context).apply {
            id = R.id.comment_dialog_input
            setText(state.text)
            hint = state.hint
        }
        val avatar = AvatarView(context).apply {
            setInitialsFromString(state.user.userName.orEmpty())
            loadAvatarFromUrl(state.user.avatarUrl)
        }
        val content = LinearLayout(context).apply {
            addView(avatar)
            // A width of 0 with weight 1 makes the input fill the width left beside the avatar.
            addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        val dialog = AlertDialog.Builder(context).setTitle(state.user.userName).setView(content)
            .setPositiveButton(R.string.comment_post) { _, _ -> state.onPost() }.show()
        // The button only exists once the dialog is shown, so this must come after `show()`; it
        // starts disabled for blank text.
        val post = dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply { isEnabled = state.text.isNotBlank() }
        // Example: typing only spaces keeps Post disabled, but each change still reaches
        // `onTextChanged`.
        input.addOnTextChangedListener {
            post.isEnabled = it.isNotBlank()
            state.onTextChanged(it)
        }
        input.requestFocus()
        dialogs[context] = dialog
    }

    fun dismiss(context: Context) {
        // Removes the entry as well as closing it, so a second call does nothing.
        dialogs.remove(context)?.dismiss()
    }
}
