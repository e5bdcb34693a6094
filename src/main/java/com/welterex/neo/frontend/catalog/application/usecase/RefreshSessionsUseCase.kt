/*
 * Collects candidate working directories, asks the registry for the backend's sessions across all
 * of them in one request, and passes the result to the history repository as that backend's
 * listing.
 */
package com.welterex.neo.frontend.catalog.application.usecase

import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.ListSessionsRequest
import com.welterex.neo.frontend.catalog.repository.AcpHistoryRepository
import java.nio.file.Path

/**
 * Lists every session visible to [backendId], across all known working
 * directories, and writes the listing into the history repository for that
 * backend.
 */
class RefreshSessionsUseCase(
    private val backendRegistry: BackendRegistry,
    private val historyRepository: AcpHistoryRepository,
    private val cwd: Path,
    private val directories: suspend () -> List<Path>,
) {
    suspend operator fun invoke(backendId: String) {
        val known = historyRepository.entries.value.map { it.cwd }
        // Set union drops duplicates, and cwd is always included even when history is empty.
        val cwds = setOf(cwd) + directories() + known
        val sessions = backendRegistry.listSessions(
            backendId,
            ListSessionsRequest(cwds),
        )
        historyRepository.replaceListing(backendId, sessions, cwd)
    }
}
