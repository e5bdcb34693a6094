/*
 * Builds the backend prompt segment. A composable wrapper collects the view model's state and a
 * stable dispatch callback, then passes the backend bar state to a pure builder. The builder finds
 * the selected option and derives readiness from the setup state and the connection status. That
 * readiness sets the segment's compact width. The full content shows the install pill, or an
 * installing shimmer, only while setup is still needed, and the compact content delegates to the
 * backend switch.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt.segment

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.welterex.neo.frontend.agent.presentation.component.InstallBackendPill
import com.welterex.neo.frontend.agent.presentation.state.BackendStatusUiState
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.prompt.PromptBackendSwitch
import com.welterex.neo.frontend.chat.presentation.state.BackendBarUiState
import com.welterex.neo.frontend.chat.presentation.state.BackendSetupUiState
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.ui.foundation.prompt.PromptBackendSelectorDefaults
import com.welterex.neo.ui.foundation.prompt.PromptPillVisibility
import com.welterex.neo.ui.foundation.prompt.PromptSegment
import com.welterex.neo.ui.foundation.prompt.PromptSegmentReadiness
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource

/**
 * Backend switcher segment — the full/install pill or the compact switcher. Driven by the [BackendBarUiState] that
 * [ChatViewModel] exposes and emits [ChatAction]s back through [ChatViewModel.dispatch], remembered per view model.
 */
@Composable
fun backendSegment(viewModel: ChatViewModel): PromptSegment {
    // Recomposes on every state emission, though only the backends part is passed on.
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on the view model, so the same callback instance is reused across recompositions until
    // the view model changes.
    val onAction = remember(viewModel) { viewModel::dispatch }
    return backendSegment(uiState.backends, onAction)
}

/**
 * Stateless builder core — the segment is ready once no setup is required and the selected backend is connected or in use.
 */
fun backendSegment(
    backends: BackendBarUiState,
    onAction: (ChatAction) -> Unit,
): PromptSegment {
    // With no selection or an unmatched id, status stays null, which counts as not ready.
    val selected = backends.selectorOptions.firstOrNull { it.id == backends.selectedId }
    val status = selected?.status
    // Example: setup NotRequired with status Connected is Ready, while setup InProgress is Pending
    // whatever the status.
    val ready = backends.setup == BackendSetupUiState.NotRequired &&
        (status == BackendStatusUiState.Connected || status == BackendStatusUiState.InUse)
    return PromptSegment(
        key = "backend",
        readiness = if (ready) PromptSegmentReadiness.Ready else PromptSegmentReadiness.Pending,
        collapsedMaxWidth = if (ready) PromptBackendSelectorDefaults.CompactWidth else
            PromptBackendSelectorDefaults.FullMaxWidth,
        trailing = {
            PromptPillVisibility(
                visible = backends.setup != BackendSetupUiState.NotRequired,
            ) {
                Spacer(Modifier.width(ToolWindowDefaults.ToolbarSpacing))
                // Any other visible setup state shows the install pill, which dispatches
                // SetUpBackend.
                if (backends.setup == BackendSetupUiState.InProgress) {
                    ShimmerText(rawText(stringResource("agents.status.installing") + "…"))
                } else {
                    InstallBackendPill(onClick = { onAction(ChatAction.SetUpBackend) })
                }
            }
        },
        content = { segment -> PromptBackendSwitch(backends, onAction, segment) },
    )
}
