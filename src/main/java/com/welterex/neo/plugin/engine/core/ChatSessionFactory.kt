package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.host.ElicitationHost
import com.welterex.neo.plugin.engine.api.host.PermissionHost

/**
 * Assembles a [ChatSession] bound to a [BackendSession] and the supplied permission/elicitation
 * handlers.
 */
interface ChatSessionFactory {

    /**
     * @param journal the [MutableEngineJournal] for this chat.
     * @param permissionHost the host asked for permissions.
     * @param restoring whether the session is being restored.
     */
    suspend fun create(
        journal: MutableEngineJournal,
        session: BackendSession,
        permissionHost: PermissionHost,
        elicitationHost: ElicitationHost,
        restoring: Boolean = false,
    ): ChatSession
}
