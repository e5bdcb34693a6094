/*
 * Turns the request, confirm and cancel stages of deleting a group into HistoryAction events sent
 * through onAction, while DeleteWithConfirmation handles showing the confirmation.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.ui.foundation.button.DeleteWithConfirmation
import java.nio.file.Path

/**
 * Delete control for a history group: a delete request is shown as a confirmation
 * that either deletes the group at [cwd] or cancels.
 */
@Composable
internal fun HistoryGroupDelete(
    cwd: Path,
    onAction: (HistoryAction) -> Unit,
) {
    // Keyed on cwd as well as onAction, so when the row is reused for another group the confirm
    // lambda deletes that group's path and not one captured earlier.
    val onConfirm = remember(onAction, cwd) { { onAction(HistoryAction.DeleteGroup(cwd)) } }
    // Request and cancel do not depend on the group, so they are keyed on onAction alone.
    val onRequest = remember(onAction) { { onAction(HistoryAction.RequestDeleteGroup) } }
    val onCancel = remember(onAction) { { onAction(HistoryAction.CancelDeleteGroup) } }
    DeleteWithConfirmation(
        onConfirm = onConfirm,
        onRequest = onRequest,
        onCancel = onCancel,
        cancelTestTag = "history-group-cancel-delete",
        key = cwd,
    ) {
        Text("Delete group?")
    }
}
