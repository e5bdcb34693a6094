/*
 * Attaches the config edit state to an existing agent context state through copy, leaving every
 * other field as it was.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.state.AgentContextUiState
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState

/**
 * Gắn trạng thái chỉnh sửa cấu hình vào AgentContextUiState.
 */
private object ConfigEditStateCombiner {
  /**
   * Passing a null config clears any earlier edit state.
   */
  fun combine(
    state: AgentContextUiState,
    config: ConfigEditUiState?,
  ): AgentContextUiState = state.copy(config = config)
}
