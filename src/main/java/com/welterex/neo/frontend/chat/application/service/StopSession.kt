/*
 * Tears down a session by disposing the ChatSession in the reference when one exists, and
 * otherwise closing the backend session.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.core.ChatSession


/**
 * Disposes the created [ChatSession]. If no ChatSession was created, closes
 * the backend session directly instead.
 */
internal suspend fun stopSession(created: ChatSession?, backendSession: BackendSession) {
    if (created != null) {
        created.dispose()
    } else {
        backendSession.close()
    }
}
