/*
 * Renders the delete button for a history group with a delete icon and a tooltip. Clicks go
 * straight to the caller's onClick.
 */
package com.welterex.neo.frontend.history.presentation.component

import org.jetbrains.jewel.ui.component.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.ui.foundation.button.DeleteWithConfirmation
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import java.nio.file.Path
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun HistoryGroupDeleteButton(onClick: () -> Unit) {
    // The label is resolved once into a local because the semantics lambda is not composable and
    // cannot call stringResource. It becomes the accessibility description, and the tooltip
    // resolves the same key again.
    val description = stringResource("history.group.delete")
    WithTooltip(
        tooltip = { Text(stringResource("history.group.delete")) }
    ) {
        HistoryActionButton(
            onClick = onClick,
            modifier = Modifier
                .semantics { contentDescription = description }
                .testTag("history-group-delete"),
            leadingIcon = AllIconsKeys.General.Delete
        )
    }
}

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
        cancelTag = "history-group-cancel-delete",
        resetKey = cwd,
    ) { request ->
        HistoryGroupDeleteButton(onClick = request)
    }
}
