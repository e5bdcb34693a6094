/*
 * The prompt toolbar's Add button and its menu: opening the menu is reported as a PromptAddMenu
 * action, and its two entries attach a file or add context through the given callbacks.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.ui.foundation.prompt.PromptAddButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * The open flag lives here, so the caller learns of the menu only through the PromptAddMenu action
 * and the two entry callbacks.
 */
@Composable
internal fun PromptAddMenu(
    onAddContext: () -> Unit,
    onAddFile: () -> Unit,
    onAction: (ChatAction) -> Unit,
) {
    // Remembered per call site, so the menu starts closed again whenever this composable re-enters
    // the composition.
    var open by remember { mutableStateOf(false) }
    Box {
        // The action is reported only when a click opens the menu, not when it closes it; the flag
        // flips after the check, so the check sees the old value.
        PromptAddButton(
            onClick = {
                if (!open) onAction(ChatAction.PromptAddMenu)
                open = !open
            },
            active = open,
        )
        if (open) {
            // Any dismissal of the popup closes the menu, and the lambda answers true.
            PopupMenu(onDismissRequest = { open = false; true }) {
                // Neither entry ever shows as selected; each only runs its callback.
                selectableItem(
                    selected = false,
                    onClick = onAddFile,
                    content = ComposableSingletonsPromptAddMenu.addFileRow,
                )
                selectableItem(
                    selected = false,
                    onClick = onAddContext,
                    content = ComposableSingletonsPromptAddMenu.addContextRow,
                )
            }
        }
    }
}

/** One Add menu entry: its icon, then its label. */
@Composable
internal fun AddMenuRow(icon: IconKey, label: String) {
    // Icon and label share one centred line with a 6 dp gap, and the icon is fixed at 16 dp.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // No content description, since the label beside it already names the entry.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(label)
    }
}
