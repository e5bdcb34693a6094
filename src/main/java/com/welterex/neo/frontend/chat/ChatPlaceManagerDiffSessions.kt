package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Flow combinator for DiffSessionState of chat places.
 */
suspend fun FlowCollector<List<DiffSessionUiState>>.diffSessions(places: Set<ChatPlace>) = emitAll(
    if (places.isEmpty()) flowOf(emptyList()) else
        combine(places.map { it.viewModel.diffSessionState }) { states -> states.filterNotNull() }
)
