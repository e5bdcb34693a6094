/*
 * Renders the prompt's backend selector pill from chat view-model state and turns its clicks into
 * ChatAction values. The view-model overload collects uiState and forwards it to a stateless
 * overload, which decides whether the pill is enabled. The private pill then derives the status
 * dot, label, tooltip and callbacks from BackendBarUiState. A config error takes priority over the
 * selected backend for status, label and tooltip.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.welterex.neo.frontend.agent.presentation.component.dotStatus
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.state.BackendBarUiState
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.ui.foundation.prompt.PromptBackendSelector
import com.welterex.neo.ui.foundation.prompt.PromptBackendStatus
import com.welterex.neo.ui.foundation.prompt.PromptSelectorSegmentState
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import com.welterex.neo.ui.foundation.tooltip.WithTooltipDefaults
import org.jetbrains.jewel.ui.component.Text

@Composable
fun PromptBackendSwitch(
    viewModel: ChatViewModel,
    segment: PromptSelectorSegmentState,
) {
    // Collecting the state flow recomposes this overload whenever uiState changes, and only the
    // backends slice is passed on.
    val uiState by viewModel.uiState.collectAsState()
    // Remembering the dispatch reference per view model keeps the same callback instance across
    // recompositions instead of a fresh one each time.
    PromptBackendSwitch(
        backends = uiState.backends,
        onAction = remember(viewModel) { viewModel::dispatch },
        segment = segment,
    )
}

@Composable
fun PromptBackendSwitch(
    backends: BackendBarUiState,
    onAction: (ChatAction) -> Unit,
    segment: PromptSelectorSegmentState,
) {
    PromptBackendPill(
        backends = backends,
        onAction = onAction,
        segment = segment,
        // A config error keeps the pill clickable even when nothing can be selected.
        enabled = backends.canSelect || backends.configError != null,
    )
}

@Composable
private fun PromptBackendPill(
    backends: BackendBarUiState,
    onAction: (ChatAction) -> Unit,
    segment: PromptSelectorSegmentState,
    enabled: Boolean,
) {
    // This is null when selectedId is null or matches no option. In that case the status falls
    // back to Disconnected and the label to the none string, unless a config error is present.
    val selected = backends.selectorOptions.firstOrNull { it.id == backends.selectedId }
    val configError = backends.configError
    val status = when {
        configError != null -> PromptBackendStatus.Failed(configError)
        selected != null -> selected.status.dotStatus()
        else -> PromptBackendStatus.Disconnected
    }
    // Tooltip content exists only when there is a config error, showing up to three lines of its
    // text. Otherwise null is passed.
    WithTooltip(
        tooltip = configError?.let { error -> { Text(error, maxLines = 3) } },
        placement = WithTooltipDefaults.above,
    ) {
        PromptBackendSelector(
            label = when {
                configError != null -> stringResource("prompt.backend.configError")
                selected != null -> rawText(selected.label)
                else -> stringResource("prompt.backend.none")
            },
            status = status,
            options = backends.selectorOptions.toPromptOptions(),
            selectedId = backends.selectedId,
            onSelect = remember(onAction) { { id: String -> onAction(ChatAction.SelectBackend(id)) } },
            onAddBackend = remember(onAction) { { onAction(ChatAction.OpenAgents) } },
            segment = segment,
            enabled = enabled,
            onOpen = remember(onAction) { { onAction(ChatAction.RefreshBackends) } },
            onClick = if (configError != null) {
                // The manage action is offered only while a config error exists, and it dispatches
                // the same OpenAgents action as onAddBackend.
                remember(onAction) { { onAction(ChatAction.OpenAgents) } }
            } else {
                null
            },
        )
    }
}
