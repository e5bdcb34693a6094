/*
 * Turns a raw MCP tool-result string into inline image contents. Input that fails to parse, or
 * lacks the result/content path, yields an empty list instead of throwing, and each array block is
 * judged on its own so that non-image blocks are skipped.
 */
package com.welterex.neo.plugin.backend.facade.codex

import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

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
