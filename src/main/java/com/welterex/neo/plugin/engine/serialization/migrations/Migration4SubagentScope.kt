/*
 * Lazily reshapes FromBackend events whose inner event is InSubagentRun into InSubagentSession
 * events. The session id is carried directly instead of inside a key object, and the wrapped
 * payload is kept. Records that fail to match at either level pass through unchanged, and matches
 * are deep copies.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.google.gson.JsonObject
import kotlin.sequences.Sequence

private const val TYPE_NAME = "type"

private const val FROM_BACKEND_NAME = "FromBackend"

private const val IN_SUBAGENT_RUN_NAME = "InSubagentRun"

private const val IN_SUBAGENT_SESSION_NAME = "InSubagentSession"

private const val KEY_NAME = "key"

private const val VALUE_NAME = "value"

private const val SUBAGENT_SESSION_ID_NAME = "subagentSessionId"

/** Renames subagent-run stream events to the current subagent-session shape. */
internal fun migration4subagentScope(events: Sequence<JsonObject>): Sequence<JsonObject> =
    events.map { storedEvent ->
        val fromBackend = storedEvent.getAsJsonObject("event")
            ?.takeIf { it.get("type")?.asString == FROM_BACKEND_NAME }
            ?: return@map storedEvent
        val inner = fromBackend.getAsJsonObject("event")
            ?.takeIf { it.get("type")?.asString == IN_SUBAGENT_RUN_NAME }
            ?: return@map storedEvent

        // The id is read from key.value, so {"key":{"value":"s1"}} gives subagentSessionId "s1".
        // If key or value is missing, that field is omitted.
        val subagentSessionId = inner.getAsJsonObject(KEY_NAME)
            ?.get(VALUE_NAME)
            ?.asString
        // wrapped is taken from the input record rather than from the copy, so the output shares
        // this subtree with the input record.
        val wrapped = inner.getAsJsonObject("event")

        storedEvent.deepCopy().apply {
            add("event", JsonObject().apply {
                addProperty("type", FROM_BACKEND_NAME)
                add("event", JsonObject().apply {
                    addProperty(TYPE_NAME, IN_SUBAGENT_SESSION_NAME)
                    if (subagentSessionId != null) addProperty(SUBAGENT_SESSION_ID_NAME, subagentSessionId)
                    if (wrapped != null) add("event", wrapped)
                })
            })
        }
    }
