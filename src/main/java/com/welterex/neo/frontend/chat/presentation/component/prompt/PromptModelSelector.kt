/*
 * Shows the chat's current model as a prompt-toolbar pill and, when a model catalog is loaded,
 * opens a searchable popup for picking one. PromptModelSelector owns the open/closed flag. It
 * switches the pill's label by the kind of state and shows a tooltip when the selected model has a
 * rejection message. While the popup is open it passes the catalog to ModelPicker. ModelPicker
 * keeps its own filter text and draws one row per matching model, each with rejection and remove
 * marks; every select, add or dismiss path closes the popup.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.presentation.state.ModelEditUiState
import com.welterex.neo.frontend.chat.presentation.state.ModelOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.ModelSelectorUiState
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.prompt.PromptBackendSelectorDefaults
import com.welterex.neo.ui.foundation.prompt.PromptPillCrossfade
import com.welterex.neo.ui.foundation.prompt.PromptSelectorSegment
import com.welterex.neo.ui.foundation.prompt.PromptSelectorSegmentState
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorLabel
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorPopup
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorRow
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorEmptyRow
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorSearchField
import com.welterex.neo.ui.foundation.prompt.selector.rememberPromptSelectorWidth
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.searchByText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import com.welterex.neo.ui.foundation.tooltip.WithTooltipDefaults
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.ui.component.Text

/**
 * Stateful entry point: callers only receive events (select, edit, add model, add provider), while
 * the open flag and the filter text stay inside this composable tree.
 */
@Composable
fun PromptModelSelector(
    state: ModelSelectorUiState,
    onModelSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    segment: PromptSelectorSegmentState? = null,
    edit: ModelEditUiState? = null,
    onModelEdit: (ConfigChange) -> Unit = {},
    onModelAdd: () -> Unit = {},
    onAddProvider: () -> Unit = {},
) {
    // The safe cast yields null for every non-Catalog state, and that null gates both the click
    // handler and the popup below.
    val catalog = state as? ModelSelectorUiState.Catalog
    // Held in remember, so the flag survives recomposition; it is not cleared when state leaves
    // Catalog, but the check before ModelPicker still keeps the popup hidden then.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // A tooltip appears only when the selected id has an entry in rejections, and it shows
        // that message in up to three lines.
        val rejection = catalog?.rejections?.get(catalog.selectedId)
        WithTooltip(
            tooltip = rejection?.let { message -> { Text(message, maxLines = 3) } },
            placement = WithTooltipDefaults.above,
        ) {
            // NoModels disables the segment; Loading and Failed stay enabled but get a null
            // onClick, so only Catalog can toggle the popup.
            PromptSelectorSegment(
                segment = segment,
                onClick = catalog?.let { { expanded = !expanded } },
                modifier = Modifier.testTag("prompt-model-selector"),
                enabled = state !is ModelSelectorUiState.NoModels,
                active = expanded,
            ) {
                // Keying the crossfade on the state's class animates only kind changes, such as
                // Loading to Catalog, not a change of selected model within Catalog.
                PromptPillCrossfade(
                    target = state,
                    contentKey = { it::class },
                    modifier = Modifier.weight(1f, fill = false),
                ) { target ->
                    when (target) {
                        ModelSelectorUiState.Loading -> PendingLabel(stringResource("prompt.model.selector.connecting"))
                        ModelSelectorUiState.Failed -> ProblemLabel(stringResource("prompt.model.selector.unavailable"))
                        ModelSelectorUiState.NoModels -> PlainLabel(stringResource("prompt.model.selector.none"))
                        is ModelSelectorUiState.Catalog -> ModelLabel(target)
                    }
                }
            }
        }
        // Both conditions are needed: the catalog is required to build the picker, and expanded
        // may still be true after state has switched to another kind.
        if (expanded && catalog != null) {
            ModelPicker(
                catalog,
                edit,
                onModelEdit,
                {
                    expanded = false
                    onModelAdd()
                },
                {
                    expanded = false
                    onAddProvider()
                },
                { expanded = false },
            ) { modelId ->
                onModelSelect(modelId)
                expanded = false
            }
        }
    }
}

@Composable
internal fun PendingLabel(label: String) {
    ShimmerText(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun RowScope.PlainLabel(label: String) {
    Text(text = label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun RowScope.ProblemLabel(label: String) {
    StatusDot(NeoColors.of(Severity.Error), size = PromptBackendSelectorDefaults.StatusDotSize)
    PromptSelectorLabel(label)
}

@Composable
internal fun RowScope.ModelLabel(catalog: ModelSelectorUiState.Catalog) {
    // Rejection is checked against the map's keys, so the mark depends on the id's presence,
    // whatever message it holds.
    val rejected = catalog.selectedId in catalog.rejections
    if (rejected) RejectionWarningIcon()
    PromptSelectorLabel(
        catalog.items.firstOrNull { it.id == catalog.selectedId }?.label?.let(::rawText)
            ?: stringResource("prompt.model.placeholder"),
    )
}

@Composable
private fun ModelPicker(
    catalog: ModelSelectorUiState.Catalog,
    edit: ModelEditUiState?,
    onModelEdit: (ConfigChange) -> Unit,
    onModelAdd: () -> Unit,
    onAddProvider: () -> Unit,
    onDismiss: () -> Unit,
    onModelSelect: (String) -> Unit,
) {
    // The query lives inside ModelPicker, which leaves composition when the popup closes, so each
    // opening starts with an empty filter.
    var query by remember { mutableStateOf("") }
    val visibleItems = catalog.items.searchByText(query, ModelOptionUiState::label)
    val placeholder = stringResource("prompt.model.filter")
    val emptyLabel = stringResource("prompt.model.noMatches")
    // Width is measured from all catalog labels plus the static placeholder and empty text, not
    // from the visible rows, so the popup keeps one width while filtering.
    val selectorWidth =
        rememberPromptSelectorWidth(
            labels = catalog.items.map { it.label }.toImmutableList(),
            extraTexts = persistentListOf(placeholder, emptyLabel),
        )

    PromptSelectorPopup(
        onDismiss = onDismiss,
        width = selectorWidth,
        header = {
            PromptSelectorSearchField(
                query = query,
                onQueryChange = { query = it },
                placeholder = placeholder,
                modifier = Modifier.testTag("prompt-model-filter"),
            )
        },
        footer =
            edit?.let { edit ->
                {
                    ModelEditFooter(
                        edit,
                        onModelAdd = onModelAdd,
                        onAddProvider = onAddProvider,
                    )
                }
            },
    ) { expansionHost ->
        if (visibleItems.isEmpty()) {
            // Shown when the filter matches nothing or when the catalog itself has no items.
            PromptSelectorEmptyRow(emptyLabel)
        }
        // Each search result is a pair of an option and its match data, and the match is passed on
        // to the row.
        visibleItems.forEach { (option, match) ->
            val selected = option.id == catalog.selectedId
            PromptSelectorRow(
                expansionHost = expansionHost,
                selected = selected,
                label = rawText(option.label),
                onClick = { onModelSelect(option.id) },
                modifier =
                    Modifier
                        .testTag(PromptToolbarTestTags.modelOption(option.id))
                        .then(if (selected) Modifier.revealOnFirstLayout() else Modifier),
                labelMatch = match,
                marks = {
                    RejectionMarkSlot(catalog.rejections.containsKey(option.id))
                    edit?.let { ModelRemoveMark(it, option.id, onModelEdit) }
                },
            )
        }
    }
}

// Scrolls the element into view once after it is first composed.
@Composable
private fun Modifier.revealOnFirstLayout(): Modifier {
    // Remembered so the effect and the modifier share one requester.
    val requester = remember { BringIntoViewRequester() }
    // The key is the stable requester, so the scroll runs once when the element enters
    // composition, not on every recomposition.
    LaunchedEffect(requester) { requester.bringIntoView() }
    return bringIntoViewRequester(requester)
}
