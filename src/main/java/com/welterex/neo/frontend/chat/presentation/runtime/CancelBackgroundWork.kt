/*
 * Asks the engine to cancel one background work item; if that fails, the failure is mapped with
 * toFailure, and only a refused workflow stop is shown to the user.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.toFailure
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.ui.foundation.text.UiText

internal suspend fun ChatProjector.cancelBackgroundWork(
    target: ManagedChatSession,
    key: BackgroundWorkKey
) {
    runCatching { target.session.engine.cancelBackgroundWork(key) }.onFailure { throwable ->
        when (val failure = throwable.toFailure()) {
            is AcpFailures.WorkflowStopRefused -> showSafeError(
                ErrorUiState(UiText.Raw(failure.detail))
            )

            else -> Unit
        }
        // Every failure is passed to error, including a refusal that was already shown.
        error(throwable)
    }
}
