/*
 * Builds a HistoryEntryKey from the backend id and session id, then passes it with the new title
 * to the overlay repository's rename.
 */
package com.welterex.neo.frontend.catalog.application.usecase

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.repository.HistoryOverlayRepository
import com.welterex.neo.plugin.engine.api.model.BackendSessionId

/**
 * Renames the session identified by the backend id + [BackendSessionId]
 * pair in the overlay repository.
 */
class RenameChatUseCase(
    private val aliasRepository: HistoryOverlayRepository,
) {
    suspend operator fun invoke(backendId: String, sessionId: BackendSessionId, title: String) {
        aliasRepository.rename(HistoryEntryKey(backendId, sessionId), title)
    }
}
