/*
 * Models the agent details panel as one of three shapes: Manual carries no data, Vendor holds an
 * agent with an optional failure, and Managed adds progress, any result and update availability.
 * The interface gives every field an empty default, so UI code can read any field without first
 * checking the shape, and each variant overrides only what it holds.
 */
package com.welterex.neo.frontend.agent.presentation.state

import com.welterex.neo.plugin.backend.facade.maintenance.AgentIcon
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

sealed interface AgentDetailsUiState {
    data object Manual : AgentDetailsUiState

    data class Vendor(
        override val icon: AgentIcon?,
        override val install: AgentInstallState,
        override val version: String?,
        override val result: AgentActionResult.Failed?,
        override val actions: ImmutableList<AgentRowAction>,
        override val installed: Boolean = false,
        override val installGuide: Boolean = false,
    ) : AgentDetailsUiState

    data class Managed(
        override val icon: AgentIcon?,
        override val install: AgentInstallState,
        override val version: String?,
        override val progress: String?,
        override val result: AgentActionResult?,
        override val actions: ImmutableList<AgentRowAction>,
        override val updateAvailable: Boolean,
        override val installed: Boolean = false,
    ) : AgentDetailsUiState {
        /**
         * Always true for Managed, while Vendor and Manual keep the false default.
         */
        override val recommended: Boolean get() = true
    }

    val icon: AgentIcon? get() = null
    val install: AgentInstallState? get() = null
    val version: String? get() = null
    val progress: String? get() = null
    val result: AgentActionResult? get() = null
    val actions: ImmutableList<AgentRowAction> get() = persistentListOf()
    val updateAvailable: Boolean get() = false
    val recommended: Boolean get() = false
    val installed: Boolean get() = false
    val installGuide: Boolean get() = false
}
