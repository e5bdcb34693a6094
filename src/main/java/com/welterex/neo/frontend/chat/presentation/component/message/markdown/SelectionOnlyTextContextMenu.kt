/*
 * Builds a text context menu that offers only copy and ask, and only while text is selected. Area
 * wraps the content in a Box that filters secondary presses and catches the ask shortcut, then
 * hands the wrapped manager and the item builder to TextContextMenuArea. The pointer filter, the
 * key handler and the item builder all read selectedText from the raw textManager, so they agree
 * on whether a selection exists.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.foundation.text.TextContextMenuArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import com.welterex.neo.ui.foundation.menu.KeybindingMenuItem
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * 一个**只提供复制与追问**、且**只在有选中内容**时才有条目的「文本右键菜单」。
 * 在 [TextContextMenu] 的契约里直接定制它。
 *
 * 三件事：
 * 1. 菜单区域拿到的是 [KeepingSelectionTextManager] 包装后的 manager。
 * 2. Initial pass 上，「无选中」时的右键按下会被 `consume()` 吞掉。
 * 3. **无选中 → 条目列表为空**。
 *
 * 有选中时，追问快捷键在预览阶段直接触发追问。
 */
class SelectionOnlyTextContextMenu(
    private val onAsk: (String) -> Unit,
) : TextContextMenu {
    @Composable
    override fun Area(
        textManager: TextContextMenu.TextManager,
        state: ContextMenuState,
        content: @Composable () -> Unit,
    ) {
        // remember 稳住包装对象的身份，只在 textManager 变化时重建。
        val keepingSelection = remember(textManager) { KeepingSelectionTextManager(textManager) }
        // 两个标签在组合期解析；条目 lambda 只捕捉这个 holder。
        val labels = SelectionLabels(
            copy = stringResource("message.selection.copy"),
            ask = stringResource("message.selection.ask"),
        )

        Box(
            modifier = Modifier
                .pointerInput(textManager) {
                    // Each gesture looks only at its first event; later events in the same gesture
                    // pass through untouched.
                    awaitEachGesture {
                        // Initial pass reaches this parent before its descendants see the Main
                        // pass, so a consume here arrives downstream already consumed.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Only a press counts; moves and releases of the secondary button are
                        // ignored.
                        val secondaryPress = event.type == PointerEventType.Press &&
                            event.buttons.isSecondaryPressed
                        // 无选中时吞掉右键按下
                        if (secondaryPress && textManager.selectedText.isEmpty()) {
                            // Right-clicking with nothing selected consumes every change, so the
                            // menu area never gets the press.
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
                .onPreviewKeyEvent { event ->
                    val selected = textManager.selectedText.text
                    // With an empty selection the shortcut is not matched, and the key event falls
                    // through to other handlers.
                    val ask = selected.isNotEmpty() && AskKeybinding.matches(event)
                    if (ask) {
                        onAsk(selected)
                    }
                    // Returning true marks the key handled and stops further dispatch.
                    ask
                },
            propagateMinConstraints = true,
        ) {
            // The items lambda runs when the menu opens, so it reads the selection at that moment.
            TextContextMenuArea(keepingSelection, { selectionItems(textManager, labels) }, state, content)
        }
    }

    // 无选中时一个条目都不给。
    private fun selectionItems(
        textManager: TextContextMenu.TextManager,
        labels: SelectionLabels,
    ): List<ContextMenuItem> {
        // The text is captured once, so both actions use the selection as it was when the list was
        // built.
        val selected = textManager.selectedText.text
        if (selected.isEmpty()) return emptyList()
        return listOf(
            KeybindingMenuItem(
                label = labels.copy,
                icon = AllIconsKeys.Actions.Copy,
                keybinding = CopyKeybinding,
            ) { copyToClipboard(selected) },
            KeybindingMenuItem(
                label = labels.ask,
                icon = AllIconsKeys.Actions.Help,
                keybinding = AskKeybinding,
            ) { onAsk(selected) },
        )
    }
}
