/*
 * Sends one-shot workspace effects through a buffered channel read as a flow. It shows errors on
 * whichever chat is displayed, falling back to the empty chat when no runtime is bound.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.effect.WorkspaceEffect
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjector
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.ui.foundation.text.UiText

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

import mu.KotlinLogging

internal class ChatFeedbackController(
    private val runtimeBinding: ChatRuntimeBinding,
    private val emptyChat: ChatProjector,
) {
    private val logger = KotlinLogging.logger {}
    private val effectChannel = Channel<WorkspaceEffect>(Channel.BUFFERED)
    /**
     * receiveAsFlow gives each effect to only one collector.
     */
    val effects: Flow<WorkspaceEffect> = effectChannel.receiveAsFlow()

    fun emit(effect: WorkspaceEffect) {
        // trySend never suspends; it fails when the buffer is full or after close, and the effect
        // is then dropped with a warning.
        val result = effectChannel.trySend(effect)
        if (result.isFailure) {
            logger.warn { "Dropped workspace effect ${effect.javaClass.simpleName}" }
        }
    }

    fun showError(message: UiText) {
        displayedChat().showSafeError(ErrorUiState(message))
    }

    fun displayedChat(): ChatProjector = runtimeBinding.active.value?.chat ?: emptyChat

    fun close() {
        effectChannel.close()
    }
}
