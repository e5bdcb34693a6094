/*
 * Shows the current worktree in a toolbar pill and, when the pill is opened, a popup that lists
 * the worktrees and offers an action to add one. WorktreeSelector holds the local expanded flag
 * and shows WorktreePicker only while that flag and canSelect are both true. Every picker action
 * runs its callback first and then onDismiss, which clears expanded in the parent. In each row,
 * BranchMark shows the head as dimmed, single-line trailing text.
 */
package com.welterex.neo.frontend.worktree.presentation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.worktree.presentation.WorktreeRowUiState
import com.welterex.neo.frontend.worktree.presentation.WorktreeSelectorUiState
import com.welterex.neo.frontend.worktree.presentation.theme.WorktreeSelectorDefaults
import com.welterex.neo.ui.foundation.pill.Pill
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorPopup
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorRow
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorActionRow
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.prompt.selector.rememberPromptSelectorWidth
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun WorktreeSelector(
    state: WorktreeSelectorUiState,
    onOpen: () -> Unit,
    onSelect: (WorktreeRowUiState) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return comes before remember, so the expanded flag is dropped while the selector
    // is hidden, and the selector starts closed when it becomes visible again.
    if (!state.visible) return
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // onOpen fires only on the closed-to-open transition, and a second click just closes the
        // popup. The click still flips expanded even when the pill is disabled, if Pill delivers
        // the click.
        Pill(
            active = expanded,
            enabled = state.canSelect,
            onClick = {
                if (!expanded) onOpen()
                expanded = !expanded
            },
            modifier = Modifier.testTag("worktree-selector"),
        ) {
            Icon(
                key = AllIconsKeys.Vcs.Branch,
                contentDescription = null,
                modifier = Modifier.size(promptToolbarIconSize()),
            )
            Text(rawText(state.selectedLabel), maxLines = 1)
        }

        // Checking canSelect here hides the popup if selection becomes disabled while it is open.
        // Because expanded stays true, the popup reappears once selection is enabled again.
        if (expanded && state.canSelect) {
            WorktreePicker(
                rows = state.rows.toImmutableList(),
                onDismiss = { expanded = false },
                onSelect = onSelect,
                onAdd = onAdd,
            )
        }
    }
}

@Composable
private fun WorktreePicker(
    rows: ImmutableList<WorktreeRowUiState>,
    onDismiss: () -> Unit,
    onSelect: (WorktreeRowUiState) -> Unit,
    onAdd: () -> Unit,
) {
    val addWorktree = stringResource("worktree.new")
    // The width is measured from the name and head joined together, plus the add label, so the
    // popup is wide enough for both the row label and its trailing branch text.
    val searchableRows = rows.map { "${it.name}  ${it.head}" }.toImmutableList()
    PromptSelectorPopup(
        onDismiss = onDismiss,
        width = rememberPromptSelectorWidth(searchableRows, persistentListOf(addWorktree)),
        footer = {
            PromptSelectorActionRow(
                icon = AllIconsKeys.General.Add,
                label = stringResource("worktree.new"),
                onClick = {
                    onAdd()
                    onDismiss()
                },
                modifier = Modifier.testTag("worktree-add"),
            )
        },
    ) { expansionHost ->
        rows.forEach { row ->
            val choose = remember(onSelect, row, onDismiss) {
                {
                    onSelect(row)
                    onDismiss()
                }
            }
            // The remembered choose lambda is rebuilt only when onSelect, the row or onDismiss
            // changes. It reports the selection before closing the popup.
            PromptSelectorRow(
                expansionHost,
                label = rawText(row.name),
                selected = row.selected,
                onClick = choose,
                marks = { BranchMark(row.head) },
            )
        }
    }
}

@Composable
private fun RowScope.BranchMark(head: String) {
    // weight(1f, fill = false) lets the head shrink and ellipsize within the row without taking up
    // spare space, and alpha 0.6 dims it against the row label.
    BasicText(
        text = head,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        style = LocalTextStyle.current.copy(color = LocalContentColor.current.copy(alpha = WorktreeSelectorDefaults.BRANCH_ALPHA)),
        modifier = Modifier.weight(1f, fill = false),
    )
}
