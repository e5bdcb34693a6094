/*
 * Reuses an open session whose backend id and backend session id both match before asking the
 * service to load one.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import java.nio.file.Path

/**
 * Opens — loads — an existing conversation.
 *
 * The useful behavior is the guard below, not the one-line delegation: a
 * session that is already open is returned as is instead of being loaded a
 * second time.
 */
class LoadChatUseCase(
    private val sessionService: ChatSessionService,
) {
    /** Returns the already-open session for this backend and session id, or loads it. */
    suspend operator fun invoke(backendId: String, sessionId: BackendSessionId, cwd: Path): ManagedChatSession? {
        // A match needs both ids equal, so the same session id under another backend does not
        // count.
        val existing = sessionService.sessions().firstOrNull {
            it.configuration.backendId == backendId && it.configuration.backendSessionId == sessionId
        }
        // The cwd plays no part in matching.
        if (existing != null) return existing
        // The load result may be null, and it is returned unchanged.
        return sessionService.load(backendId, sessionId, cwd)
    }
}
