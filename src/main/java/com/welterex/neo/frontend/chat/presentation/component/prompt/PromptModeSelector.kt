/*
 * Renders the prompt toolbar's mode selector: a clickable segment showing the current mode label,
 * and a popup for picking a mode, toggling brave permission mode or opening settings.
 * PromptModeSelector owns the only local state, the expanded flag, and passes derived values and
 * callbacks down to ModeLabel and ModePicker. Selection and permission changes are not stored
 * here; they go out through the callbacks, and the caller feeds the new state back in. Rejections
 * keyed by mode id drive a segment tooltip, a warning icon on the label and a mark beside each
 * rejected row in the popup.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.state.ModeSelectorUiState
import com.welterex.neo.ui.foundation.prompt.PromptSelectorSegment
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorLabel
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorPopup
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorRow
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorToggleDot
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorToggleRow
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorActionRow
import com.welterex.neo.ui.foundation.prompt.selector.rememberPromptSelectorWidth
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import com.welterex.neo.ui.foundation.tooltip.WithTooltipDefaults
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The permissionMode parameter only decides whether brave is on; every value other than BRAVE
 * counts as off.
 */
@Composable
fun PromptModeSelector(
    state: ModeSelectorUiState,
    permissionMode: PermissionMode,
    onModeSelect: (String) -> Unit,
    onPermissionModeSelect: (PermissionMode) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Survives recomposition but is local to this call site; the segment click flips it and the
    // popup's dismiss callback clears it.
    var expanded by remember { mutableStateOf(false) }
    val brave = permissionMode == PermissionMode.BRAVE

    Box(modifier) {
        // Uses the text of the last rejection in the map's iteration order, capped at three lines;
        // with no rejections it is null and WithTooltip gets no tooltip.
        val tooltip: (@Composable () -> Unit)? =
            state.rejections.values
                .lastOrNull()
                ?.let { rawText -> { Text(rawText, maxLines = 3) } }
        WithTooltip(tooltip, placement = WithTooltipDefaults.above) {
            PromptSelectorSegment(
                null,
                onClick = { expanded = !expanded },
                modifier = Modifier.testTag("prompt-mode-selector"),
                active = expanded,
            ) {
                Box {
                    Icon(
                        key = AllIconsKeys.Toolwindows.ToolWindowPalette,
                        contentDescription = null,
                        modifier = Modifier.size(promptToolbarIconSize()),
                    )
                    // The dot overlays the icon's top end so brave mode stays visible while the
                    // popup is closed.
                    if (brave) {
                        PromptSelectorToggleDot(Modifier.align(Alignment.TopEnd))
                    }
                }
                ModeLabel(state = state, brave = brave)
            }
        }
        if (expanded) {
            // The popup is composed only while expanded; the brave toggle sends ASK when brave is
            // on and BRAVE otherwise, and it leaves the popup open.
            ModePicker(
                state = state,
                brave = brave,
                onDismiss = { expanded = false },
                onSelect = onModeSelect,
                onBraveToggle = {
                    onPermissionModeSelect(
                        if (brave) PermissionMode.ASK else PermissionMode.BRAVE,
                    )
                },
                onOpenSettings = onOpenSettings,
            )
        }
    }
}

@Composable
private fun RowScope.ModeLabel(
    state: ModeSelectorUiState,
    brave: Boolean,
) {
    // The icon appears whenever any mode has a rejection, even when the selected mode itself is
    // not rejected.
    if (state.rejections.isNotEmpty()) {
        RejectionWarningIcon()
    }
    // When selectedId matches no item, for example because the list is empty, the label falls back
    // to the brave string if brave is on and to the choose string otherwise.
    val label =
        state.items
            .firstOrNull { it.id == state.selectedId }
            ?.label
            ?.let(::rawText)
            ?: stringResource(if (brave) "prompt.mode.brave" else "prompt.mode.choose")
    PromptSelectorLabel(label)
}

@Composable
private fun ModePicker(
    state: ModeSelectorUiState,
    brave: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    onBraveToggle: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val braveMode = stringResource("prompt.mode.brave")
    val settings = stringResource("prompt.mode.settings")
    // The width is measured from every mode label plus the brave label and the settings action
    // label, so the popup fits its longest entry; the settings action opens settings first and
    // then dismisses.
    PromptSelectorPopup(
        onDismiss = onDismiss,
        width =
            rememberPromptSelectorWidth(
                labels = (state.items.map { it.label } + braveMode).toImmutableList(),
                extraTexts = persistentListOf(settings),
            ),
        header = {
            WithTooltip(
                tooltip = { Text(stringResource("prompt.mode.brave")) },
                placement = WithTooltipDefaults.above,
            ) {
                // Toggling only calls onBraveToggle, so the row's checked state updates only after
                // the caller passes a new permissionMode back in.
                PromptSelectorToggleRow(
                    label = stringResource("prompt.mode.brave"),
                    on = brave,
                    onToggle = onBraveToggle,
                )
            }
        },
        footer = {
            PromptSelectorActionRow(
                icon = AllIconsKeys.General.Settings,
                label = stringResource("prompt.mode.settings"),
                onClick = {
                    onOpenSettings()
                    onDismiss()
                },
            )
        },
    ) { hostState ->
        state.items.forEach { mode ->
            WithTooltip(
                tooltip = mode.description?.let { detail -> { Text(detail, maxLines = 3) } },
                placement = WithTooltipDefaults.above,
            ) {
                // A row is selected when its id equals selectedId; clicking it reports the id and
                // then closes the popup.
                PromptSelectorRow(
                    expansionHost = hostState,
                    label = rawText(mode.label),
                    selected = mode.id == state.selectedId,
                    onClick = {
                        onSelect(mode.id)
                        onDismiss()
                    },
                ) {
                    // The slot is always present and only shows its mark when the mode's id is a
                    // key in rejections.
                    RejectionMarkSlot(
                        rejected = state.rejections.containsKey(mode.id),
                    )
                }
            }
        }
    }
}
