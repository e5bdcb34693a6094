package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import kotlin.time.Instant
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/** State backing the backend selector chip + picker. */
data class BackendBarUiState(
    /** Every known agent — both the picker rows (those with [BackendOptionUiState.inSelector] set)
     * and the Agent/Model panel's rows. */
    val options: ImmutableList<BackendOptionUiState> = persistentListOf(),
    val selectedId: String? = null,
    /** False when a selection is not allowed. */
    val canSelect: Boolean = true,
    /** Non-null when the backend configuration failed to load. */
    val configError: String? = null,
    /** Setup readiness of the selected backend. */
    val setup: BackendSetupUiState = BackendSetupUiState.NotRequired,
    /** Non-null when the agents configuration failed to load. */
    val agentsConfigError: String? = null,
    /** True while a setup re-check is in flight. */
    val checking: Boolean = false,
    /** When the last setup re-check finished; null if none has finished. */
    val checkedAt: Instant? = null,
    /** The last re-check itself failed. */
    val checkFailed: Boolean = false,
) {
    /** Rows shown in the selector. */
    val selectorOptions: List<BackendOptionUiState> get() = options.filter { it.inSelector }

    /** Every agent presented to the Agent/Model panel, with recommended agents first. */
    val agentRows: List<BackendOptionUiState>
        get() = options.sortedByDescending { it.details.recommended }
}
