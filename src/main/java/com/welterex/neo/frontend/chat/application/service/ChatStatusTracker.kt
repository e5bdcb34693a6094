/*
 * Tracks the status of the open chats: each chat's runtime state, folded from its journal, whether
 * it waits on the user, and its last notification that arrived while no place watched the chat.
 * Watching a chat acknowledges its notification.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.frontend.chat.domain.model.ChatStatus
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.EngineStatusReducer
import com.welterex.neo.plugin.engine.core.RuntimeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

/** Statuses of the open chats, keyed by chat id; the sessions come through [observe]. */
class ChatStatusTracker(
    private val scope: CoroutineScope,
    private val watched: StateFlow<Set<ChatId>>,
) {
    private val mutableStatuses = MutableStateFlow<Map<ChatId, ChatStatus>>(emptyMap())
    val statuses: StateFlow<Map<ChatId, ChatStatus>> = mutableStatuses.asStateFlow()

    /** Follows [sessions]; the statuses are recomputed whenever the open sessions change. */
    fun observe(sessions: Flow<List<ManagedChatSession>>) {
        scope.launch {
            sessions.collectLatest { tracked ->
                if (tracked.isEmpty()) {
                    mutableStatuses.value = emptyMap()
                    return@collectLatest
                }
                combine(tracked.map { session -> status(session).map { session.chatId to it } }) { it.toMap() }
                    .collect { mutableStatuses.value = it }
            }
        }
    }

    private fun status(managed: ManagedChatSession): Flow<ChatStatus> {
        return combine(runtime(managed), managed.awaitingUser, unacknowledged(managed)) { runtime, awaiting, last ->
            ChatStatus(runtime, awaiting, last)
        }
    }

    // The last notification that came while the chat was not watched; watching it clears it.
    private fun unacknowledged(managed: ManagedChatSession): Flow<AgentNotification?> =
        merge(
            ChatEventDetector(managed.session).notifications().map { Seen.Notified(it) },
            watched.map { managed.chatId in it }.distinctUntilChanged().map { Seen.Watched(it) },
        ).scan(Pair<AgentNotification?, Boolean>(null, false)) { (last, watching), event ->
            when (event) {
                is Seen.Notified -> Pair(event.notification.takeUnless { watching }, watching)
                is Seen.Watched -> Pair(last.takeUnless { event.on }, event.on)
            }
        }.map { it.first }.distinctUntilChanged()

    private sealed interface Seen {
        class Notified(val notification: AgentNotification) : Seen

        class Watched(val on: Boolean) : Seen
    }

    private fun runtime(managed: ManagedChatSession): Flow<RuntimeState> = flow {
        val reducer = EngineStatusReducer()
        val journal = managed.session.journal
        val history = journal.read()
        var state = history.fold(reducer.initialState, reducer::fold)
        emit(state)
        journal.updates(history.lastOrNull()?.sequence?.plus(1) ?: 0L).collect {
            state = reducer.fold(state, it)
            emit(state)
        }
    }
}
