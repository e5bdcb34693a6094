/*
 * Exposes a chat's model-setup status as a state flow, plus a dispose hook. Settled is a shared
 * no-op implementation whose flow always holds ModelSetupState.Settled.
 */
package com.welterex.neo.frontend.chat.domain.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The chat's model-setup nudge — observed as a [ModelSetupState].
 * [Settled] answers nothing.
 */
interface ChatModelSetup {
    val state: StateFlow<ModelSetupState>

    fun dispose()

    /** Chats that offer no model-setup nudge. */
    data object Settled : ChatModelSetup {
        override val state: StateFlow<ModelSetupState> = MutableStateFlow(ModelSetupState.Settled).asStateFlow()

        override fun dispose() {}
    }
}
