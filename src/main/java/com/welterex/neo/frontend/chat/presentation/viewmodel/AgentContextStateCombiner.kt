/*
 * Builds the agent context UI state from the selected tab, the MCP, rule and skill inventories and
 * the JetBrains MCP row, passing each argument unchanged into its matching field.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpRow
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab
import com.welterex.neo.frontend.chat.presentation.state.AgentContextUiState

/**
 * Gộp tab đang chọn và các inventory thành AgentContextUiState.
 */
private object AgentContextStateCombiner {
  /**
   * Fields not passed here, such as configEdit, take the constructor's defaults.
   */
  fun combine(
    selected: AgentContextTab,
    mcp: InventoryState,
    rules: InventoryState,
    skills: InventoryState,
    jetBrainsMcp: JetBrainsMcpRow,
  ): AgentContextUiState =
    AgentContextUiState(
      selected = selected,
      mcp = mcp,
      rules = rules,
      skills = skills,
      jetBrainsMcp = jetBrainsMcp,
    )
}
