/*
 * Turns a completable prompt token into a stream of completion UI states for the collector. It
 * gives completionFor the token, the projector's slash command lists with consecutive repeats
 * dropped, and a lookup that matches a query against the view model's mention candidates. The
 * collector receives every completion state until that stream ends or collection is cancelled.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.mapper.mention.suggestionsFor
import com.welterex.neo.frontend.chat.presentation.mapper.token.PromptCompletableToken
import com.welterex.neo.frontend.chat.presentation.mapper.token.completionFor
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjector
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll

internal class ChatViewModelCompletionTransform(
    private val projector: ChatProjector,
    private val viewModel: ChatViewModel,
) : suspend (FlowCollector<PromptCompletionUiState>, PromptCompletableToken) -> Unit {
    override suspend fun invoke(collector: FlowCollector<PromptCompletionUiState>, token: PromptCompletableToken) {
        val completions =
            completionFor(
                token,
                ChatViewModelCommandsFlow(projector.projection).distinctUntilChanged(),
            ) { query -> suggestionsFor(query, viewModel.mentionCandidates) }
        collector.emitAll(completions)
    }
}
