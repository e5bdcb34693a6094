/*
 * Converts a list of chat elements into an export object tree and pretty-printed JSON. `serialize`
 * calls `dump`, which wraps the mapped elements with the schema version and optional system info.
 * Each element maps through the `ChatElement` `toDto`, and the tool content of tool calls,
 * subagent runs and async tasks maps through the `ToolContent` overload. The only state is the
 * shared `Gson` instance.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.WorkflowRunOutcome
import com.welterex.neo.plugin.engine.core.ChatElement
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Pure serializer from a live `ChatElement` list to the export DTO and JSON. Every element kind is rendered.
 */
object ChatExportSerializer {

    /**
     * `serializeNulls` writes a null title, system info or status as an explicit null key, and
     * `disableHtmlEscaping` keeps characters such as < and & literal in text and diffs.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls()
        .disableHtmlEscaping()
        .create()

    internal fun serialize(title: String?, elements: List<ChatElement>, system: SystemInfoDto? = null): String =
        gson.toJson(dump(title, elements, system))

    internal fun dump(title: String?, elements: List<ChatElement>, system: SystemInfoDto? = null): ChatExportDump =
        ChatExportDump(
            schemaVersion = CHAT_EXPORT_SCHEMA_VERSION,
            system = system,
            chat = ChatDto(title = title, elements = elements.map { it.toDto() }),
        )

    /**
     * Enum kinds and statuses are exported as their name strings, and a null status stays null.
     * `SubagentRun` recurses through its nested elements.
     */
    private fun ChatElement.toDto(): ElementDto = when (this) {
        is ChatElement.UserMessage -> UserMessageDto(text)
        is ChatElement.AssistantMessage -> AssistantMessageDto(messageId, text)
        is ChatElement.Thinking -> ThinkingDto(text)
        is ChatElement.ToolCall -> ToolCallDto(toolCallId, title, kind.name, status.name, content.map { it.toDto() })
        is ChatElement.SubagentRun -> SubagentRunDto(key.value, title, status?.name, content.map { it.toDto() }, nested.map { it.toDto() })
        is ChatElement.AsyncTask -> AsyncTaskDto(taskId, toolCallId, title, taskType, status?.name, content.map { it.toDto() }, outputFilePath)
        is ChatElement.WorkflowRun -> WorkflowRunDto(
            snapshot.key.value, snapshot.name, snapshot.state.name, snapshot.args,
            snapshot.outcome?.let {
                // Both outcome variants collapse to their text, so the JSON does not record which
                // variant it was.
                when (it) {
                    is WorkflowRunOutcome.Result -> it.text
                    is WorkflowRunOutcome.Reason -> it.text
                }
            },
        )
    }

    /**
     * An inline image keeps only its mime type, with a null path. File paths and link URIs share
     * the same path field.
     */
    private fun ToolContent.toDto(): ToolContentDto = when (this) {
        is ToolContent.Text -> TextContentDto(text)
        is ToolContent.Diff -> DiffContentDto(path, oldText, newText)
        is ToolContent.Image -> when (val src = source) {
            is ImageSource.Inline -> ImageContentDto(src.mimeType, location = null)
            is ImageSource.File -> ImageContentDto(src.mimeType, src.path)
            is ImageSource.Link -> ImageContentDto(src.mimeType, src.uri)
        }
    }
}
