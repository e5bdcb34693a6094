/*
 * Renders the delete button for a history group with a delete icon and a tooltip. Clicks go
 * straight to the caller's onClick.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import org.jetbrains.jewel.ui.component.Text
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
            iconKey = AllIconsKeys.General.Delete
        )
    }
}
