/*
 * Builds a ToolDetailsScope whose tool property returns the given tool call state.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState

internal fun ToolDetailsScope(
    tool: ToolCallUiState,
): ToolDetailsScope = object : ToolDetailsScope {
    override val tool: ToolCallUiState = tool
}
