/*
 * Each subagent preview row wraps one item; being sealed, it lets a when cover all cases without
 * else.
 */
package com.welterex.neo.frontend.chat.presentation.state

sealed interface SubagentPreviewRow {
    data class Tool(val tool: ToolCallUiState) : SubagentPreviewRow  // a tool call

    data class InnerRun(val run: SubagentRunUiState) : SubagentPreviewRow // a nested subagent

    data class Text(val text: String) : SubagentPreviewRow            // a text excerpt

}
