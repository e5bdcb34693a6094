/*
 * Builds a chat session on demand from caller-supplied parts. Every chat created by one factory
 * shares its coroutine scope and queue-id source. Each chat gets its own queue, recorder and
 * engine.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.host.ElicitationHost
import com.welterex.neo.plugin.engine.api.host.PermissionHost
import com.welterex.neo.plugin.engine.core.queue.MessageQueue
import kotlinx.coroutines.CoroutineScope

/**
 * Default [ChatSessionFactory] that wires a [MessageQueue], [JournalRecorder],
 * and [DefaultEngine] together around the caller-supplied backend session,
 * journal, hosts, and scope, and returns them as one [ChatSession].
 *
 * [restoring] is forwarded to [DefaultEngine] as-is.
 *
 * [queueIdSource] defaults to [MessageQueue.RANDOM_IDS].
 */
public class DefaultChatSessionFactory(
    private val scope: CoroutineScope,
    private val queueIdSource: () -> String = MessageQueue.RANDOM_IDS
) : ChatSessionFactory {
    /**
     * Each call builds new objects. The same backend session goes to both the engine and the
     * returned session, and disposing the returned session closes that backend.
     */
    override suspend fun create(
        journal: MutableEngineJournal,
        session: BackendSession,
        permissionHost: PermissionHost,
        elicitationHost: ElicitationHost,
        restoring: Boolean
    ): ChatSession {
        // This queue instance is passed to both the engine and the session, so the session's queue
        // flow shows what the engine enqueues.
        val queue = MessageQueue(idSource = queueIdSource)
        // The recorder and the engine both hold the same mutable journal.
        val recorder = JournalRecorder(journal)
        val engine = DefaultEngine(
            journal = journal,
            recorder = recorder,
            backend = session,
            permissionHost = permissionHost,
            elicitationHost = elicitationHost,
            scope = scope,
            restoring = restoring,
            queue = queue
        )
        return DefaultChatSession(
            journal = journal,
            engine = engine,
            backend = session,
            queue = queue
        )
    }
}
