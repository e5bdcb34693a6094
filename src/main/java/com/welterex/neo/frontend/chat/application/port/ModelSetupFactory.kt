/*
 * A single-method factory that builds a ChatModelSetup from a backend id and its ChatSession. A
 * flag asks it to restore the remembered model.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.ChatModelSetup
import com.welterex.neo.plugin.engine.core.ChatSession

/** Builds the chat model setup for a backend session. */
fun interface ModelSetupFactory {
    fun start(
        backendId: String,
        session: ChatSession,
        restoreRememberedModel: Boolean,
    ): ChatModelSetup
}
