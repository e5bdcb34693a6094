/*
 * Moves a live chat to a new working directory once it is idle. It finds the session by history
 * key, suspends until the chat is not working and not awaiting the user, then notes the chat's
 * place, closes the session, reloads the transcript through LoadChatUseCase and restores the
 * place.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.domain.model.historyEntryKey
import com.welterex.neo.plugin.engine.core.EngineStatusReducer
import com.welterex.neo.plugin.engine.core.project

import java.nio.file.Path

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Rebinds a live chat to a changed working directory.
 *
 * Reopen waits until the session is at rest (not working and not awaiting the user). The current
 * session is then closed, and the persisted transcript is loaded under the new directory for the
 * same backend session and opened in the place the chat occupied, if it had one.
 */
class ReopenChatUseCase(
    private val sessionService: ChatSessionService,
    private val places: ChatPlaceManager
) {

    private val loadChat = LoadChatUseCase(sessionService)

    suspend operator fun invoke(key: HistoryEntryKey, target: Path) {
        // If no live session has this key, the call returns and does nothing.
        val source = sessionService.sessions().find { it.configuration.historyEntryKey == key } ?: return
        // Combine emits only after both flows have emitted, so first suspends until each has
        // emitted and the pair reads as idle.
        combine(source.session.journal.project(EngineStatusReducer()), source.awaitingUser) { status, awaiting ->
            !status.isWorking && !awaiting
        }.first { atRest -> atRest }
        // This check runs after the wait, so a call with the same directory still waits and then
        // changes nothing.
        if (target == source.configuration.cwd) return

        // The place is read before close; a null place means the reloaded chat is not opened
        // anywhere.
        val slot = places.placeOf(source.chatId)
        sessionService.close(source.chatId)
        val reloaded = loadChat(key.backendId, key.sessionId, target) ?: return
        if (slot != null) places.open(reloaded, slot)
    }
}
