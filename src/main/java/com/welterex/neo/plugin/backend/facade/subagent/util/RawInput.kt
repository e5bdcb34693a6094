/*
 * Parses a tool call's raw JSON input with Gson and pulls out one non-empty string field,
 * returning null for null, malformed or non-object input.
 */
package com.welterex.neo.plugin.backend.facade.subagent.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

/** Reads a string field out of a tool call's JSON-string `rawInput`. */
internal fun rawInputString(rawInput: String?, field: String): String? {
    val obj = rawInputObject(rawInput) ?: return null
    // Numbers, booleans, JSON null and nested values are rejected rather than converted to a
    // string.
    val element = obj.get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString } ?: return null
    return element.asString?.takeIf { it.isNotEmpty() }
}

private fun rawInputObject(rawInput: String?): JsonObject? {
    if (rawInput == null) return null
    val parsed = try {
        JsonParser.parseString(rawInput)
    } catch (_: JsonSyntaxException) {
        return null
    }
    return if (parsed.isJsonObject) parsed.asJsonObject else null
}
