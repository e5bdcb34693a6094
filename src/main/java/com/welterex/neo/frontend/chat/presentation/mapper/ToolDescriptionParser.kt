/*
 * Extracts a tool call's description text from its JSON input and returns null for anything it
 * cannot use.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/**
 * Pulls the `description` string argument out of a tool call's raw JSON input.
 *
 * Null when the input is blank, longer than [MAX_RAW_INPUT_LENGTH], not a JSON object, or has no
 * non-blank string `description`. The input length is bounded before parsing, and the result is cut to
 * [MAX_DESCRIPTION_LENGTH].
 */
private const val MAX_RAW_INPUT_LENGTH = 64 * 1024

/**
 * Longer descriptions are cut to this many characters, not rejected.
 */
private const val MAX_DESCRIPTION_LENGTH = 4 * 1024

internal fun toolDescription(rawInput: String?): String? {
    // The length check runs before parsing, so oversized input is rejected without building a JSON
    // tree.
    if (rawInput.isNullOrBlank() || rawInput.length > MAX_RAW_INPUT_LENGTH) return null
    val member = try {
        // A malformed input throws and a non-object input yields another element; both mean "no description".
        JsonParser.parseString(rawInput) as? JsonObject
    } catch (e: JsonParseException) {
        null
    } catch (e: StackOverflowError) {
        // Deeply nested input can overflow the parser's recursion. StackOverflowError is an Error, not an
        // Exception, so it is caught separately and also degrades to "no description".
        null
    }
    // The primitive-string check matters because asString would also turn a number or boolean into
    // text; such a description yields null instead.
    return member
        ?.get("description")
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
        ?.takeIf { it.isNotBlank() }
        ?.take(MAX_DESCRIPTION_LENGTH)
}
