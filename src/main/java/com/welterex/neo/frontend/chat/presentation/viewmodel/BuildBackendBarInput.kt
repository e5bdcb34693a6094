/*
 * Packs the backend catalog, connected ids, connection state, selection and agent list into a
 * BackendBarInput.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.mapper.BackendBarInput
import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.BackendInstanceState
import com.welterex.neo.plugin.backend.registry.descriptors

/**
 * Takes descriptors from the catalog in either state, and passes failure detail only for an
 * Unavailable catalog, otherwise null.
 */
private suspend fun buildBackendBarInput(
    snapshot: BackendCatalog,
    connected: Set<String>,
    connection: BackendInstanceState,
    selected: String?,
    agentList: com.welterex.neo.frontend.agent.presentation.state.AgentListState,
): BackendBarInput =
    BackendBarInput(
        snapshot.descriptors,
        (snapshot as? BackendCatalog.Unavailable)?.failure?.detail,
        connected,
        connection,
        selected,
        agentList,
    )
