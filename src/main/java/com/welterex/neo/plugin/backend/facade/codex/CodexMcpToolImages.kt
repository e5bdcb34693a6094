/*
 * On each stored engine event, rewrites the image content of at most one tool-call element in the
 * chat list.
 */
package com.welterex.neo.plugin.backend.facade.codex

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementTransform
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

/**
 * On a tool call's start or update carrying raw output, replaces the [ToolContent.Image] blocks of the
 * latest matching [ChatElement.ToolCall] with the images found in that raw output.
 */
object CodexMcpToolImages : ChatElementTransform {

    override fun transform(elements: PersistentList<ChatElement>, event: StoredEngineEvent): PersistentList<ChatElement> {
        // Only tool-call start and update events that come from the backend are handled; every
        // other event returns the list untouched.
        val (toolCallId, rawOutput) =
            when (val backendEvent = (event.event as? EngineEvent.FromBackend)?.event) {
                is BackendEvent.ToolCallStarted -> backendEvent.toolCallId to backendEvent.rawOutput
                is BackendEvent.ToolCallUpdated -> backendEvent.toolCallId to backendEvent.rawOutput
                else -> return elements
            }
        if (rawOutput == null) return elements
        // Picks the most recent call with this id. When there is none, the index is -1, getOrNull
        // turns it into null, and the list is returned unchanged.
        val index =
            elements.indexOfLast { it is ChatElement.ToolCall && it.toolCallId == toolCallId.value }
        val call = elements.getOrNull(index) as? ChatElement.ToolCall ?: return elements
        // Non-image blocks keep their order and the raw output's images are appended. For example,
        // [Text, ImageA] with raw images [ImageB] becomes [Text, ImageB].
        val content = call.content.filterNot { it is ToolContent.Image } + resultImages(rawOutput)
        // When the content list is unchanged, the original list instance is returned; otherwise
        // only the element at that index is replaced.
        return if (content == call.content) elements else elements.set(index, call.copy(content = content))
    }
}

/*
 * Turns a raw MCP tool-result string into inline image contents. Input that fails to parse, or
 * lacks the result/content path, yields an empty list instead of throwing, and each array block is
 * judged on its own so that non-image blocks are skipped.
 */
/**
 * Extracts inline image blocks from the `result.content` array of a raw MCP tool result.
 * A block counts as an image when its `type` is `image` and it carries string `data` and
 * `mimeType` fields; anything that does not match that shape yields no images.
 */
internal fun resultImages(rawOutput: String): List<ToolContent.Image> {
    // Every step must be the expected JSON kind, so a top-level array or a string `result` ends
    // the walk with an empty list.
    val content = parsed(rawOutput)
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.get("result")
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.get("content")
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: return emptyList()

    return content.asSequence()
        .filter { it.isJsonObject }
        .map { it.asJsonObject }
        .mapNotNull { block ->
            val data = stringField(block, "data")
            val mimeType = stringField(block, "mimeType")
            // Matching blocks keep the order they had in the content array.
            if (stringField(block, "type") == "image" && data != null && mimeType != null) {
                ToolContent.Image(
                    ImageSource.Inline(data, mimeType),
                )
            } else {
                null
            }
        }
        .toList()
}

private fun parsed(rawOutput: String): JsonElement? =
    try {
        JsonParser.parseString(rawOutput)
    } catch (e: JsonSyntaxException) {
        // Only syntax errors are caught, and they become null so the caller returns no images.
        null
    }

/**
 * Numbers and booleans fail the string check, so a numeric `data` gives null rather than being
 * turned into text.
 */
private fun stringField(obj: JsonObject, name: String): String? =
    obj.get(name)
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
