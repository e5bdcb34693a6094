/*
 * Streams chat UI states for a runtime, or for the view model's empty chat when there is none. It
 * joins projection and editor content with pending interactions, permission mode, backend bar
 * input, affordances and send access, and hands them to buildUiState.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.runtime.pendingInteractions
import com.welterex.neo.frontend.chat.presentation.state.ChatUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private suspend fun FlowCollector<ChatUiState>.emitUiStates(
    runtime: ChatRuntime?,
    viewModel: ChatViewModel,
) {
    val projector = runtime?.chat ?: viewModel.emptyChat
    // Each new prompt token restarts uiStateLatest, and flatMapLatest cancels the previous
    // affordance flow.
    val runtimeAffordances =
        viewModel.mutablePromptToken
            .flatMapLatest {
                uiStateLatest(
                    projector = projector,
                    viewModel = viewModel,
                )
            }
    // combine produces nothing until every source has emitted once, then re-emits whenever any
    // source changes.
    emitAll(
        combine(
            combine(
                projector.projection,
                viewModel.draftStore.editorContent,
                ::ChatUiState,
            ),
            runtime.pendingInteractions(),
            runtime?.permissionMode ?: viewModel.runtimeBinding.inactivePermissionMode,
            viewModel.backendBarInput(),
            combine(runtimeAffordances, viewModel.sendAccess.status) { affordances, access ->
                affordances to access
            },
        ) { state, pending, mode, backendInput, affordancesAndAccess ->
            buildUiState(state, pending, mode, backendInput, affordancesAndAccess, runtime, viewModel)
        },
    )
}
