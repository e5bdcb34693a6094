/*
 * Chat element for one tool call, holding its id, title, kind, status and ordered content items.
 */
package com.welterex.neo.frontend.chat.application.service

data class ToolCallDto(
    val toolCallId: String,
    val title: String,
    val kind: String,
    val status: String,
    val content: List<ToolContentDto>,
) : ElementDto {
    override val type: String = "toolCall"
}
