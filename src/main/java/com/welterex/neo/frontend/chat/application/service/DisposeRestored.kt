/*
 * Cleans up after a restore by disposing the created chat session if one exists, and otherwise
 * closing the backend session directly.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.core.ChatSession


internal suspend fun disposeRestored(
    created: ChatSession?,
    backendSession: BackendSession,
) {
    if (created != null) {
        created.dispose()
        return
    }
    backendSession.close()
}
