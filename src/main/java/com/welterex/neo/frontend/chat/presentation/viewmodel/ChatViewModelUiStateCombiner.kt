/*
 * Builds the chat screen's UiState from five inputs: the paired chat projection and editor
 * content, pending interactions, permission mode, backend bar input and the prompt/access bundle.
 * It unpacks the pair and the bundle, takes the active chat input and tool path resolver from the
 * view model, and passes everything to chatUiState.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.draft.EditorContent
import com.welterex.neo.frontend.chat.presentation.mapper.BackendBarInput
import com.welterex.neo.frontend.chat.presentation.mapper.chatUiState
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.runtime.PendingInteractions
import com.welterex.neo.frontend.chat.presentation.state.ChatUiState

internal class ChatViewModelUiStateCombiner(
    private val runtime: ChatRuntime?,
    private val viewModel: ChatViewModel,
) : suspend (Pair<ChatProjection, EditorContent>, PendingInteractions, PermissionMode, BackendBarInput, ChatViewModel.PromptAndAccessInput) -> ChatUiState {
    override suspend fun invoke(projection: Pair<ChatProjection, EditorContent>, interactions: PendingInteractions,
        mode: PermissionMode, backendBar: BackendBarInput, panels: ChatViewModel.PromptAndAccessInput,
    ): ChatUiState {
        val (chat, shownEditor) = projection
        // PendingInteractions is destructured by position into permissions, elicitations and
        // answers, so its component order must stay in this order.
        val (permissions, elicitations, answers) = interactions
        return chatUiState(
            runtime?.let { viewModel.activeChatInput(it) },
            chat, shownEditor, permissions, mode,
            backendBar, viewModel.toolPathResolver, panels.completion,
            elicitations, answers, panels.access,
        )
    }
}
