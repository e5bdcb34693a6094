/*
 * Renders a collapsible chat tab that lists running background tasks. BackgroundTasksTab wraps a
 * DisclosureTab: the header shows a count and either a spinner or an idle icon, and the body lists
 * one row per running item. Each row opens its item on click or Enter, and may show a stop button
 * that sends a ChatAction to onAction. The caller owns expansion through expanded and onToggle,
 * and each row keeps only its own hover state. Subagent items with a parent title get a marker and
 * a muted second line naming the parent.
 */
package com.welterex.neo.frontend.chat.presentation.component.background

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.tool.mutedContentColor
import com.welterex.neo.frontend.chat.presentation.state.BackgroundItemUiState
import com.welterex.neo.frontend.chat.presentation.state.BackgroundTasksUiState
import com.welterex.neo.frontend.chat.presentation.theme.BackgroundTasksTabDefaults
import com.welterex.neo.ui.foundation.button.StopButton
import com.welterex.neo.ui.foundation.disclosure.DisclosureTab
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabDefaults
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabHeader
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabList
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InteractionFill
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal const val NESTED_MARKER = "↳"

/**
 * The header count and the listed rows both come from state.running, so they always agree; an
 * empty list gives a count of 0 and the idle icon.
 */
@Composable
internal fun BackgroundTasksTab(
    state: BackgroundTasksUiState,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: (BackgroundItemUiState) -> Unit,
    onAction: (ChatAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    DisclosureTab(
        expanded = expanded,
        onToggle = onToggle,
        tab = { tabExpanded ->
            BackgroundTasksTabRow(running = state.running.size, expanded = tabExpanded)
        },
        modifier = modifier,
        expansion = {
            // Keying rows by id keeps each row's remembered interaction state attached to its own item
            // when running items are added, removed or reordered.
            DisclosureTabList(items = state.running, key = { it.id }, BackgroundTasksTabDefaults.MaxVisibleRows) { item ->
                BackgroundItemRow(item = item, onOpen = { onOpen(item) }, onAction = onAction)
            }
        },
    )
}

@Composable
private fun BackgroundTasksTabRow(
    running: Int,
    expanded: Boolean,
) {
    DisclosureTabHeader(
        title = stringResource("background.title"),
        leading = {
            // Spinner while at least one task runs, static icon when the set is empty.
            if (running > 0) {
                CircularProgressIndicator(Modifier.size(DisclosureTabDefaults.iconSize))
            } else {
                Icon(
                    AllIconsKeys.Toolwindows.ToolWindowRun,
                    contentDescription = null,
                    modifier = Modifier.size(DisclosureTabDefaults.iconSize),
                )
            }
        },
        count = running,
        expanded = expanded,
        modifier =
            Modifier.testTag("chat-background-tasks-tab-row"),
        countModifier =
            Modifier.testTag("chat-background-tasks-tab-count"),
    )
}

@Composable
private fun BackgroundItemRow(
    item: BackgroundItemUiState,
    onOpen: () -> Unit,
    onAction: (ChatAction) -> Unit,
) {
    // One interaction source is shared by hoverable, focusable and clickable, so the hover value
    // collected below covers the whole row.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The background comes before padding, so the hover fill covers the padded area; the click,
    // hover and key handlers also span the full padded row.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(InteractionFill.rowFill(hovered = hovered))
                .hoverable(interactionSource)
                .focusable(interactionSource = interactionSource)
                .onKeyEvent { event ->
                    val open = event.type == KeyEventType.KeyUp && event.key == Key.Enter
                    // Only the key-up of Enter opens the item, so one press calls onOpen once
                    // instead of on both down and up.
                    if (open) onOpen()
                    // Returning true only for Enter key-up consumes that event; any other key goes
                    // on to parent handlers.
                    open
                }.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onOpen,
                ).testTag("chat-background-tasks-tab-item")
                .padding(
                    horizontal = DisclosureTabDefaults.contentHorizontalPadding,
                    vertical = BackgroundTasksTabDefaults.RowVerticalPadding,
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.spacedBy(
                    BackgroundTasksTabDefaults.TitleToStatus,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                key = item.kindIconKey(),
                contentDescription = null,
                modifier = Modifier.size(DisclosureTabDefaults.iconSize),
            )
            // This uses the same condition under which parentLine is non-null, so the marker and
            // the parent line always appear together.
            if (item is BackgroundItemUiState.Subagent && item.parentTitle != null) {
                BasicText("↳", style = LocalTextStyle.current.copy(color = mutedContentColor))
            }
            // With weight 1 the title takes the remaining width; being single-line without
            // wrapping, it ellipsizes instead of pushing the status and stop button out.
            BasicText(
                text = item.title,
                modifier = Modifier.weight(1f),
                style = LocalTextStyle.current,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            BackgroundItemStatus(item)
            // A null from stopAction leaves the stop button out, and the weighted title then takes
            // the freed width.
            item.stopAction()?.let { action ->
                StopButton(
                    onClick = { onAction(action) },
                    modifier = Modifier.testTag("chat-background-tasks-item-stop"),
                )
            }
        }
        // The start padding equals the icon size plus the row spacing, so the parent line begins
        // where the marker sits in the row above.
        item.parentLine()?.let { line ->
            BasicText(
                text = line,
                modifier = Modifier.padding(start = DisclosureTabDefaults.iconSize + BackgroundTasksTabDefaults.TitleToStatus),
                style = LocalTextStyle.current.copy(color = mutedContentColor),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Yields null for non-subagent items and for subagents without a parent title; for a Subagent
 * whose parentTitle is "Build", it returns the background.parent string formatted with "Build".
 */
@Composable
@ReadOnlyComposable
private fun BackgroundItemUiState.parentLine(): String? =
    (this as? BackgroundItemUiState.Subagent)
        ?.parentTitle
        ?.let { stringResource("background.parent", it) }
