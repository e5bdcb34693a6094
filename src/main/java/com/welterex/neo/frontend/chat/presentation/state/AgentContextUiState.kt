/*
 * Holds the Agent Context dialog's whole state as one immutable value: the selected tab, an
 * InventoryState for each native-config registry, and the optional JetBrains MCP row and config
 * editor. Callers update it by copying with changed fields.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpRow

/** State backing the Agent Context dialog: the selected tab and the three native-config registries. */
internal data class AgentContextUiState(
    val selected: AgentContextTab,
    val mcp: InventoryState,
    val rules: InventoryState,
    val skills: InventoryState,
    /** The JetBrains IDE MCP server row, or null when there is none. */
    val jetBrainsMcp: JetBrainsMcpRow? = null,
    /** The config editor state, or null when no row is being edited. */
    val config: ConfigEditUiState? = null,
) {
    /**
     * Closed keeps jetBrainsMcp and config at their null defaults, so a dialog starting from it
     * opens on MCP with nothing being edited.
     */
    companion object {
        /** A closed dialog: MCP tab selected, every registry loading. */
        val Closed = AgentContextUiState(
            selected = AgentContextTab.MCP,
            mcp = InventoryState.Loading,
            rules = InventoryState.Loading,
            skills = InventoryState.Loading,
        )
    }
}
