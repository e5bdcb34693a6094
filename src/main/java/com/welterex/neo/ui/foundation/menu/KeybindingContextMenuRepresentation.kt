/*
 * Shows a Compose context menu as a Jewel PopupMenu placed at the center of the clicked rect,
 * shifted by the theme's menu offset. Items are resolved only while the state is Open. An empty
 * list sets the state back to Closed, and any dismissal does the same, so ContextMenuState alone
 * decides whether the menu is visible.
 */
package com.welterex.neo.ui.foundation.menu

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.window.rememberPopupPositionProviderAtPosition
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.MenuScope
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.menuStyle

object KeybindingContextMenuRepresentation : ContextMenuRepresentation {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        val status = state.status
        // This is updated before the Open check so that the derived state below always reads the
        // newest items lambda.
        val currentItems by rememberUpdatedState(items)
        if (status !is ContextMenuState.Status.Open) return

        val resolvedItems by remember { derivedStateOf { currentItems() } }
        // Nothing to show: close the menu instead of opening an empty popup.
        if (resolvedItems.isEmpty()) {
            state.status = ContextMenuState.Status.Closed
            return
        }

        val offset = JewelTheme.menuStyle.metrics.offset
        // This is remembered per state so the popup gets a stable callback. Returning true marks
        // the dismissal as handled.
        val onDismissRequest: (InputMode) -> Boolean = remember(state) {
            {
                state.status = ContextMenuState.Status.Closed
                true
            }
        }

        PopupMenu(
            onDismissRequest = onDismissRequest,
            positionProvider = rememberPopupPositionProviderAtPosition(
                positionPx = status.rect.center,
                offset = offset,
            ),
        ) {
            menuItems(resolvedItems)
        }
    }
}

/**
 * One selectable menu row per item, labelled with its text; a [KeybindingMenuItem] also shows its
 * icon and its keys. Choosing a row runs the item's action.
 */
private fun MenuScope.menuItems(items: List<ContextMenuItem>) {
    items.forEach { item ->
        val keybindingItem = item as? KeybindingMenuItem
        selectableItem(
            selected = false,
            onClick = item.onClick,
            iconKey = keybindingItem?.icon,
            keybinding = keybindingItem?.keybinding?.hint(),
        ) {
            Text(item.label)
        }
    }
}
