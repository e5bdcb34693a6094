/*
 * Immutable value holding backend descriptors, a nullable config error, the set of connected
 * backend ids, one shared connection state and a nullable selected backend id.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendInstanceState

/**
 * Agents defaults to a fresh AgentListState(), so callers may omit it; data class equality
 * compares every field, agents included.
 */
internal data class BackendBarInput(
    val backends: List<BackendDescriptor>,
    val configError: String?,
    val connectedBackendIds: Set<String>,
    val connectionState: BackendInstanceState,
    val selectedBackendId: String?,
    val agents: AgentListState = AgentListState(),
)
