package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.domain.model.config.ConfigChangeStatus
import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddStatus
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/**
 * Per-menu configuration editing state.
 */
data class ConfigEditUiState(
    /**
     * Config [NativeConfigDomain]s the active agent can persist, or empty
     * when none can.
     */
    val editable: Set<NativeConfigDomain>,
    /**
     * Live status per row Id. A missing entry reads as [ConfigChangeStatus.Idle].
     */
    val statuses: Map<String, ConfigChangeStatus> = emptyMap(),
    /**
     * The state the user last asked for, per row Id. Distinct from [statuses].
     * Empty = no state asked yet.
     */
    val requested: Map<String, Boolean> = emptyMap(),
    /**
     * Ids of MCP servers whose removal is known to be refused.
     */
    val removalRefused: Set<String> = emptySet(),
    /**
     * Per-domain state of the native configuration-document add row.
     */
    val documentAdds: Map<NativeConfigDomain, DocumentAddStatus> = emptyMap(),
) {
    /**
     * Current [ConfigChangeStatus] of the row carrying [key]. [ConfigChangeStatus.Idle]
     * when no entry is recorded.
     */
    fun statusOf(key: String): ConfigChangeStatus = statuses[key] ?: ConfigChangeStatus.Idle
}
