/*
 * Lazily rewrites stored records whose event is UserMessageAdded, moving the event's plain text
 * into a prompt that holds a single Text segment. All other records are returned as they are, and
 * input objects are never mutated.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.sequences.Sequence

private const val TYPE_NAME = "type"

private const val USER_MESSAGE_ADDED_NAME = "UserMessageAdded"

private const val TEXT_NAME = "text"

private const val PROMPT_NAME = "prompt"

private const val SEGMENTS_NAME = "segments"

private const val TEXT_SEGMENT_NAME = "Text"

/** Converts legacy plain user text into a single text prompt segment. */
internal fun migration3promptSegments(events: Sequence<JsonObject>): Sequence<JsonObject> =
    events.map { storedEvent ->
        val event = storedEvent.getAsJsonObject("event")
        val type = event?.get(TYPE_NAME)?.asString
        if (type != USER_MESSAGE_ADDED_NAME) return@map storedEvent

        // A missing or JSON-null text becomes an empty segment text instead of causing a failure.
        val text = event?.get(TEXT_NAME)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

        storedEvent.deepCopy().apply {
            // The event is rebuilt from scratch, so any field of the old event other than type and
            // text is dropped, while fields of the outer record survive the copy.
            add("event", JsonObject().apply {
                addProperty(TYPE_NAME, USER_MESSAGE_ADDED_NAME)
                add(PROMPT_NAME, JsonObject().apply {
                    add(SEGMENTS_NAME, JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty(TYPE_NAME, TEXT_SEGMENT_NAME)
                            addProperty(TEXT_NAME, text)
                        })
                    })
                })
            })
        }
    }
