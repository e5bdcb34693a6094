/*
 * Holds a subagent run as an element whose nested list may contain further elements, including
 * other runs.
 */
package com.welterex.neo.frontend.chat.application.service

/**
 * Subagent run: display metadata of the dispatching tool call plus the
 * subagent's rendered elements in [nested].
 */
data class SubagentRunDto(
    val toolCallId: String,
    val title: String,
    val status: String?,
    val content: List<ToolContentDto>,
    val nested: List<ElementDto>,
) : ElementDto {
    override val type: String = "subagentRun"
}
