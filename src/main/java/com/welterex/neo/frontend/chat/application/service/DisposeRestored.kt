/*
 * Cleans up after a restore by disposing the created chat session if one exists, and otherwise
 * closing the backend session directly.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.core.ChatSession

import kotlin.jvm.internal.Ref

internal suspend fun disposeRestored(
    created: Ref.ObjectRef<ChatSession?>,
    backendSession: BackendSession,
) {
    val session = created.element
    if (session != null) {
        session.dispose()
        return
    }
    backendSession.close()
}
