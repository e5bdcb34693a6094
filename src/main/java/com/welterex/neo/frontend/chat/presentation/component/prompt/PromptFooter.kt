/*
 * Draws the footer row under the chat prompt: a left area with the mode selector when the prompt
 * state has one, then caller-supplied trailing content. The view-model overload collects
 * ChatViewModel's UI state and passes its prompt part and dispatch to the stateless overload,
 * which turns selector callbacks into ChatAction values.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.state.PromptUiState
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.plugin.engine.api.model.AgentModeId

@Composable
fun PromptFooter(
    viewModel: ChatViewModel,
    end: @Composable () -> Unit = {},
) {
    // collectAsState recomposes this footer on every uiState emission, but only the prompt slice
    // is passed down.
    val state by viewModel.uiState.collectAsState()
    // remember(viewModel) keeps one dispatch reference across recompositions, so the inner
    // overload's remembered lambdas stay stable.
    PromptFooter(
        state = state.prompt,
        onAction = remember(viewModel) { viewModel::dispatch },
        end = end,
    )
}

@Composable
fun PromptFooter(
    state: PromptUiState,
    onAction: (ChatAction) -> Unit,
    end: @Composable () -> Unit = {},
) {
    ToolbarTextStyle(rememberToolbarTextStyle()) {
        // The start padding is the prompt padding minus the toolbar button inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = ToolWindowDefaults.PromptPadding - ToolWindowDefaults.ToolbarButtonInset,
                    top = ToolWindowDefaults.ToolbarSpacing,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this row all width left over after end(), which pushes the trailing
            // content to the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When modeSelector is null the weighted row stays empty but still takes its
                // space.
                state.modeSelector?.let { modeSelector ->
                    val currentPermissionMode = state.permissionMode
                    // Each callback is remembered per onAction; mode ids arrive as strings and are
                    // wrapped in AgentModeId before dispatch.
                    PromptModeSelector(
                        modeSelector,
                        currentPermissionMode,
                        remember(onAction) { { modeId: String -> onAction(ChatAction.SelectMode(AgentModeId(modeId))) } },
                        remember(onAction) { { permissionMode: PermissionMode -> onAction(ChatAction.SelectPermissionMode(permissionMode)) } },
                        remember(onAction) { { onAction(ChatAction.OpenSettings) } },
                    )
                }
            }
            // Drawn last at its natural width.
            end()
        }
    }
}
