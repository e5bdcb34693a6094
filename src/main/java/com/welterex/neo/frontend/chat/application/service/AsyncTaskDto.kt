/*
 * Carries an async task, its optional tool-call link, status, output path and content, as a chat
 * element.
 */
package com.welterex.neo.frontend.chat.application.service

/**
 * Wire representation of an async task, optionally tied to a tool call.
 */
data class AsyncTaskDto(
    val taskId: String,
    val toolCallId: String?,
    val title: String,
    val taskType: String,
    val status: String?,
    val content: List<ToolContentDto>,
    val outputFilePath: String?
) : ElementDto {
    /**
     * This constant tag distinguishes async tasks from other elements.
     */
    override val type = "asyncTask"
}
