/*
 * Renders a prompt's backend picker: a clickable segment showing a status dot and a label, which
 * opens a popup listing the backend options followed by an add-backend action. Whether the popup
 * is open is local state. Clicking the segment sets it unless a custom onClick is passed. Choosing
 * an option, using the add action, or dismissing the popup clears it, after calling the matching
 * callback. PromptBackendStatusDot turns a status into a dot's color, outline and pulse, and the
 * segment draws it next to the label.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.expansion.InlineExpansionHostState
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorActionRow
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorLabel
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorPopup
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorRow
import com.welterex.neo.ui.foundation.prompt.selector.rememberPromptSelectorWidth
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Prompt-scoped backend selector. The segment shows a status dot and the
 * label, and the status color comes from [NeoColors].
 */
@Composable
fun PromptBackendSelector(
    label: String,
    status: PromptBackendStatus,
    options: ImmutableList<PromptBackendOption>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onAddBackend: () -> Unit,
    modifier: Modifier = Modifier,
    segment: PromptSelectorSegmentState? = null,
    enabled: Boolean = true,
    /** Called when the popup opens. */
    onOpen: () -> Unit = {},
    /** When set, replaces the click that opens the popup. */
    onClick: (() -> Unit)? = null,
) {
    // Whether the backend popup is open.
    var expanded by remember { mutableStateOf(false) }

    // The status-derived test tag sits on the outer Box, so tests can read the current status
    // without opening the popup.
    Box(
        modifier = modifier
            .testTag(PromptBackendSelectorTestTags.status(status)),
        contentAlignment = Alignment.TopStart,
    ) {
        // A non-null onClick replaces the opening lambda entirely, so expanded stays false and
        // onOpen is never called from this segment.
        PromptSelectorSegment(
            modifier = Modifier.testTag("prompt-backend-selector"),
            segment = segment,
            onClick = onClick ?: remember(onOpen) { { onOpen(); expanded = true } },
            enabled = enabled,
            active = expanded,
        ) {
            // The dot comes before the label, so the status reads first within the segment.
            PromptBackendStatusDot(status = status)
            PromptSelectorLabel(text = label)
        }
        // Requiring enabled as well hides an open popup when the selector is disabled, but
        // expanded stays true, so the popup shows again once enabled returns.
        if (expanded && enabled) {
            // Remembered without keys, because it only writes the local expanded state.
            val dismiss = remember { { expanded = false } }
            val optionLabels = options.map { it.label }.toImmutableList()
            // The add label joins the width calculation, so the popup is wide enough for both the
            // option rows and the action row.
            val addWidthLabels = persistentListOf(stringResource("foundation.backend.add"))
            PromptSelectorPopup(
                onDismiss = dismiss,
                width = rememberPromptSelectorWidth(optionLabels, addWidthLabels),
                footer = {
                    val addLabel = stringResource("foundation.backend.add")
                    val fireAdd = remember(onAddBackend) { { onAddBackend(); expanded = false } }
                    PromptSelectorActionRow(
                        icon = AllIconsKeys.General.Add,
                        label = addLabel,
                        onClick = fireAdd,
                    )
                },
            ) { expansionHost: InlineExpansionHostState ->
                options.forEach { option ->
                    val optionTitle = rawText(option.label)
                    // A null selectedId matches no option, so no row is marked selected. Options
                    // sharing an id would all be marked.
                    val isSelected = option.id == selectedId
                    // Remember per option so rows can skip recomposing when
                    // the callback and row inputs are stable.
                    val selectOption = remember(onSelect, option) {
                        { onSelect(option.id); expanded = false }
                    }
                    // Each row's test tag is built from the option id, so tests can find a
                    // specific backend row.
                    PromptSelectorRow(
                        expansionHost = expansionHost,
                        label = optionTitle,
                        selected = isSelected,
                        onClick = selectOption,
                        modifier = Modifier.testTag(PromptBackendSelectorTestTags.option(option.id)),
                    )
                }
            }
        }
    }
}

/**
 * Draws the status dot used in the segment, sized by the selector defaults.
 */
@Composable
fun PromptBackendStatusDot(
    status: PromptBackendStatus,
    modifier: Modifier = Modifier,
) {
    // NotInstalled draws an outlined dot and Connecting pulses it. Every other status gets a
    // filled, still dot, colored by its severity through NeoColors.
    StatusDot(
        color = NeoColors.of(status.severity),
        modifier = modifier,
        size = PromptBackendSelectorDefaults.StatusDotSize,
        outlined = status == PromptBackendStatus.NotInstalled,
        pulse = status == PromptBackendStatus.Connecting,
    )
}
