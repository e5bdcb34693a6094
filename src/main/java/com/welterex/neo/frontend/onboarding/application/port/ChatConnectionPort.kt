/*
 * Lets onboarding code connect to a backend by id and receive its chat session.
 */
package com.welterex.neo.frontend.onboarding.application.port

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

/**
 * Port for connecting to a backend and getting a chat session for it.
 */
interface ChatConnectionPort {
    suspend fun connect(backendId: String, restoreRememberedModel: Boolean): ManagedChatSession?
}
