/*
 * Bundles the prompt completion state and the send access status into one PromptAndAccessInput, as
 * a stateless suspending function object shared by every caller.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState

internal object ChatViewModelUiStatePromptFunction : suspend (PromptCompletionUiState, SendAccessStatus) -> ChatViewModel.PromptAndAccessInput {
    override suspend fun invoke(completion: PromptCompletionUiState, access: SendAccessStatus): ChatViewModel.PromptAndAccessInput =
        ChatViewModel.PromptAndAccessInput(completion, access)

}
