/*
 * Binds a list header row by turning an ItemsListHeader into a State and then applying that State
 * to the views. The State holds a title and up to two optional callbacks. State.Factory picks the
 * callbacks from the header's subtype, and each callback sends a HeaderAction wrapping the same
 * header to actionHandler. The bind method uses which callbacks are non-null to decide the sort
 * button's visibility, the caret drawable and whether the row is clickable.
 */
package tv.vhx.ui.item.listing.header

import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.databinding.ListHeaderRowBinding
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.util.ui.theme.ThemeManager

internal class ItemsHeaderViewHolder(
    itemView: View,
    val actionHandler: (ItemsListAction.HeaderAction) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    val binding = ListHeaderRowBinding.bind(itemView)

    fun bind(itemsListHeader: ItemsListHeader) {
        val state = State.Factory.from(itemsListHeader, actionHandler)

        binding.listSelectButton.text = state.title

        // The sort button fades in for sort headers and fades out and hides for the others; its
        // click listener stays set but does nothing unless the state has a sort action.
        binding.listSortButton.let { sortButton ->
            sortButton
                .animate()
                .alpha(if (state.onSortAction != null) 1f else 0f)
                .setDuration(300)
                .withEndAction { sortButton.isInvisible = state.onSortAction == null }
                .start()

            sortButton.setOnClickListener {
                state.onSortAction?.invoke()
            }
        }

        // Holders are recycled, so the no-dropdown branch has to remove the caret and clear the
        // row listener that an earlier bind may have set.
        if (state.onDropdownAction == null) {
            binding.listSelectButton.setCompoundDrawables(null, null, null, null)
            binding.root.setOnClickListener(null)
        } else {
            // The caret is resolved through the theme attribute dropDownCaretDrawable and placed
            // at the end position of the select button.
            binding.listSelectButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                itemView.context.let { context ->
                    ContextCompat.getDrawable(
                        context,
                        ThemeManager.getAttributeDrawable(context, R.attr.dropDownCaretDrawable)
                    )
                },
                null
            )

            // The dropdown click is set on the whole row, not the select button, and is cleared on
            // the row above when a later bind has no dropdown action.
            binding.root.setOnClickListener {
                // Both state and its onDropdownAction are vals, so the null check above lets this
                // call skip the safe call.
                state.onDropdownAction.invoke()
            }
        }
    }

    /**
     * A null callback means that control is inactive for this row.
     */
    data class State(
        val title: String,
        val onDropdownAction: (() -> Unit)? = null,
        val onSortAction: (() -> Unit)? = null
    ) {
        object Factory {
            fun from(itemsListHeader: ItemsListHeader, actionHandler: (ItemsListAction.HeaderAction) -> Unit): State {
                return when (itemsListHeader) {
                    is ItemsListHeader.SelectionListHeader -> {
                        // The lambda is always built but kept only when selectionEnabled is true.
                        // If it is false, the State gets no dropdown action, so the row shows no
                        // caret and is not clickable.
                        val onDropdownAction = { actionHandler(ItemsListAction.HeaderAction(itemsListHeader)) }

                        State(
                            title = itemsListHeader.title,
                            onDropdownAction = onDropdownAction.takeIf { itemsListHeader.selectionEnabled }
                        )
                    }
                    is ItemsListHeader.SortListHeader -> {
                        // A sort header gets only a sort action and never a dropdown, so its row
                        // is never clickable as a whole.
                        State(
                            title = itemsListHeader.title,
                            onSortAction = { actionHandler(ItemsListAction.HeaderAction(itemsListHeader)) }
                        )
                    }
                    else -> State(itemsListHeader.title)
                }
            }
        }
    }
}
