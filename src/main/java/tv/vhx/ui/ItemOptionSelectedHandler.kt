package tv.vhx.ui

/** Hands the option picked to the dialog's callback, then closes the dialog. */
internal class ItemOptionSelectedHandler(private val dialog: ItemActionsDialog) : (ItemActionsDialog.DialogAction<*>) -> Unit {
    override fun invoke(dialogAction: ItemActionsDialog.DialogAction<*>) {
        dialog.onOptionSelectedCallback?.invoke(dialogAction)
        // The dialog closes after any option fires the callback. The callback runs first, so it
        // still sees the attached fragment.
        dialog.dismiss()
    }
}
