/*
 * Stops a launched retry job, then cancels the session's engine.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun ChatProjector.stopRetryAndCancel(launched: Job, target: ManagedChatSession) {
    // Waits for the job to finish before the engine cancel starts.
    launched.cancelAndJoin()
    runCatching { target.session.engine.cancel() }.onFailure(this::error)
}
