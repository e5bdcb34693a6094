/*
 * Chooses what the action slot of a history row shows from three inputs: the active inline action,
 * the visible flag, and hover state read from the caller's interaction source. The same source is
 * written by hoverable on the slot and read back as state. Hovering therefore recomposes the slot
 * and swaps the glyph for the rename and delete buttons. Every callback comes from the one
 * handlers bundle.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults
import com.welterex.neo.ui.foundation.button.DeleteConfirmation
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Inline action slot for a history row.
 *
 * Renders the row's currently active inline action (rename / delete
 * confirmation) when the [action] parameter is non-null; otherwise, while
 * [visible] is true, renders one of two modes:
 *
 *  - **Glyph** when the cursor is outside [actionsInteraction] — a "more"
 *    icon placeholder.
 *  - **Action pills** when the cursor is over [actionsInteraction] — rename +
 *    delete, the per-row icons.
 *
 * Hover state for the slot is tracked inside this composable through
 * [actionsInteraction].
 */
@Composable
internal fun HistoryRowActions(
    visible: Boolean,
    action: InlineHistoryRowAction?,
    actionsInteraction: MutableInteractionSource,
    handlers: HistoryRowActionHandlers,
    modifier: Modifier = Modifier,
) {
    // Reading this delegated state inside the Row content subscribes the composable to hover
    // changes. Moving the cursor in or out re-runs the when below.
    val slotHovered by actionsInteraction.collectIsHoveredAsState()
    // The fixed height applies to every branch, including the empty one, so changing mode never
    // changes the slot's height. Because hoverable sits on this outer Row, the hover area is the
    // whole slot, the glyph included.
    Row(
        modifier = modifier
            .height(HistoryScreenDefaults.MenuButtonSize)
            .hoverable(actionsInteraction),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Branch order matters. The action checks come before visible, so a pending action still
        // shows when the row is hidden: with action = Delete, visible = false and no hover,
        // DeleteConfirmation still renders.
        when {
            // Active action takes priority over hover state — once the user
            // clicks rename / delete, the confirmation pill stays mounted
            // until they pick something.
            action is InlineHistoryRowAction.Rename -> HistoryChatRenameConfirmation(
                onConfirm = handlers.onConfirmRename,
                onCancel = handlers.onDismiss,
            )
            action is InlineHistoryRowAction.Delete -> DeleteConfirmation(
                onConfirm = handlers.onConfirmDelete,
                onCancel = handlers.onDismiss,
                cancelTag = "history-chat-card-cancel-delete",
            )
            // Not visible — render nothing.
            !visible -> Unit
            // Cursor is inside the action block — show the per-row buttons
            // so the user can rename / delete.
            slotHovered -> Row(
                horizontalArrangement = Arrangement.spacedBy(
                    HistoryScreenDefaults.MenuItemIconSpacing,
                ),
                verticalAlignment = Alignment.Top,
            ) {
                // These buttons only call the request handlers. The confirm handlers are reached
                // only through the confirmation branches above, which render when action is
                // non-null.
                HistoryActionButton(
                    onClick = handlers.onRequestRename,
                    leadingIcon = AllIconsKeys.Actions.Edit,
                )
                // Clicking delete here never deletes on its own; onConfirmDelete fires only from
                // DeleteConfirmation.
                HistoryActionButton(
                    onClick = handlers.onRequestDelete,
                    leadingIcon = AllIconsKeys.General.Delete,
                )
            }
            // Cursor elsewhere — show a static "more options" glyph
            // as a hint that hovering reveals actions.
            else -> HistoryActionButton(
                onClick = {},
                leadingIcon = AllIconsKeys.Actions.More,
            )
        }
    }
}
