/*
 * Cancels a session's engine and, if that throws, puts a cancel-failed error into the projected UI
 * state.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.coroutines.flow.update

internal suspend fun ChatProjector.cancelSession(target: ManagedChatSession) {
    runCatching { target.session.engine.cancel() }.onFailure { failure ->
        mutableProjection.update { state ->
            state.copy(error = ErrorUiState(UiText.Resource("chat.title.cancelFailed")))
        }
        // Runs after the state update, so the UI error is already set when the failure reaches the
        // projector's error handler.
        error(failure)
    }
}
