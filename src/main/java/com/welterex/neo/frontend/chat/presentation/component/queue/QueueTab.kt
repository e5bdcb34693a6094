/*
 * Renders the chat message queue as a collapsible tab whose header shows the item count and a
 * clear-all action, and whose body lists one preview row per queued message. Data flows one way:
 * QueueTab hands the list size to the header and the list itself to the expansion, which builds a
 * row per item. User intent flows back only through the callbacks, and both clear and per-item
 * removal are routed through DeleteWithConfirmation rather than being called directly.
 */
package com.welterex.neo.frontend.chat.presentation.component.queue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welterex.neo.frontend.chat.presentation.state.QueueUiState
import com.welterex.neo.frontend.chat.presentation.state.QueuedMessageUiState
import com.welterex.neo.frontend.chat.presentation.theme.QueueTabDefaults
import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId
import com.welterex.neo.ui.foundation.button.DeleteWithConfirmation
import com.welterex.neo.ui.foundation.disclosure.DisclosureTab
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabAction
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabDefaults
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabHeader
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabList
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource

import kotlinx.collections.immutable.ImmutableList

import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Disclosure tab summarizing the queued messages and disclosing
 * per-item preview rows, each with a remove `×`. The header's
 * destructive action clears the queue through [DeleteWithConfirmation].
 *
 * Owns no state. The caller supplies [QueueUiState] + the expanded flag
 * and handles [onToggle] / [onClear] / [onRemove].
 *
 * Long previews ellipsize with `Modifier.weight(1f) + maxLines = 1`.
 */
@Composable
fun QueueTab(
    state: QueueUiState,
    expanded: Boolean,
    onToggle: () -> Unit,
    onRemove: (QueuedMessageId) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The header is drawn from the tabExpanded value that DisclosureTab passes in, not from the
    // outer expanded parameter, so its chevron state comes from the tab component itself.
    DisclosureTab(
        expanded = expanded,
        onToggle = onToggle,
        modifier = modifier,
        tab = { tabExpanded -> QueueTabRow(state.items.size, tabExpanded, onClear) },
        expansion = { QueueExpansion(state.items, onRemove) },
    )
}

/**
 * Builds the tab header from the count alone, so it never needs the list contents.
 */
@Composable
private fun QueueTabRow(count: Int, expanded: Boolean, onClear: () -> Unit) {
    // The clear action's onClick is the one DeleteWithConfirmation provides, so onClear runs only
    // when that wrapper calls onConfirm, never on the raw click. The withLabels flag from the
    // header decides whether the action shows its text label or only its icon. The trailing spacer
    // puts a contentSpacing gap after the action.
    DisclosureTabHeader(
        title = stringResource("queue.title"),
        count = count,
        expanded = expanded,
        leading = { Icon(AllIconsKeys.CodeWithMe.DirectCall, null) },
        modifier = Modifier.testTag("chat-queue-tab-row"),
        countModifier = Modifier.testTag("chat-queue-tab-count"),
        actions = { withLabels ->
            DeleteWithConfirmation(onConfirm = onClear) { onClick ->
                DisclosureTabAction(
                    text = stringResource("queue.clear"),
                    iconKey = AllIconsKeys.Actions.GC,
                    showText = withLabels,
                    onClick = onClick,
                    modifier = Modifier.testTag("chat-queue-tab-clear"),
                )
            }
            Spacer(Modifier.width(DisclosureTabDefaults.contentSpacing))
        },
    )
}

/**
 * Binds each row's removal to its own message id, so a row's callback can only remove that
 * message.
 */
@Composable
private fun QueueExpansion(items: ImmutableList<QueuedMessageUiState>, onRemove: (QueuedMessageId) -> Unit) {
    // Keys are the id's value, so each row's identity follows its queued message rather than its
    // position when earlier items are removed.
    DisclosureTabList(
        items = items,
        key = { it.id.value },
        QueueTabDefaults.MaxVisibleRows,
    ) { item -> QueuedMessageRow(item) { onRemove(item.id) } }
}

/**
 * Lays out one queued message as a single line: the preview first, then a remove button that also
 * requires confirmation.
 */
@Composable
private fun QueuedMessageRow(item: QueuedMessageUiState, onRemove: () -> Unit) {
    // Padding is horizontal only. Vertical size comes from the minimum row height, so short
    // previews still get a uniform row height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = QueueTabDefaults.RowHeight)
            .padding(
                horizontal = DisclosureTabDefaults.contentHorizontalPadding,
                vertical = 0.dp,
            )
            .testTag("chat-queue-tab-item"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because of the weight, the preview takes only the width left after the spacer and
        // button, so a long preview is truncated and the remove button stays in view.
        BasicText(
            text = rawText(item.preview),
            modifier = Modifier
                .weight(1f)
                .testTag("chat-queue-tab-item-preview"),
            style = LocalTextStyle.current,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(QueueTabDefaults.PreviewToActions))
        // The accessible description includes the item's preview, so screen readers can tell the
        // remove buttons of different rows apart.
        DeleteWithConfirmation(onConfirm = onRemove) { onClick ->
            IconActionButton(
                key = AllIconsKeys.Actions.Close,
                contentDescription = stringResource("queue.removeItem", item.preview),
                onClick = onClick,
                tooltip = { Text(stringResource("queue.remove")) },
            )
        }
    }
}
