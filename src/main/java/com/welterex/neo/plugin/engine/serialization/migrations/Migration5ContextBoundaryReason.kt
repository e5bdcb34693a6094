/*
 * Lazily rewrites each ContextBoundary event's string reason into an object holding a type,
 * mapping legacy constants through a fixed table, and passes other records through unchanged. An
 * unrecognised reason aborts with a FailureException, which is raised only when the returned
 * sequence is iterated.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.SerializationFailures
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.sequences.Sequence

private const val TYPE_NAME = "type"

private const val REASON_NAME = "reason"

private const val CONTEXT_BOUNDARY_TYPE = "ContextBoundary"

private const val MISSING_REASON = "<missing>"

/**
 * Only these two legacy strings are accepted, so "BACKEND_SWITCH" becomes
 * {"type":"BackendSwitch"}.
 */
private val LEGACY_REASON_TYPES = mapOf(
    "COMPACTION" to "Compaction",
    "BACKEND_SWITCH" to "BackendSwitch",
)

/** Converts legacy ContextBoundary reason strings into the current discriminated-union shape. */
internal fun migration5contextBoundaryReason(
    events: Sequence<JsonObject>,
): Sequence<JsonObject> =
    events.map { storedEvent ->
        val event = storedEvent.get("event")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.takeIf { it.get(TYPE_NAME)?.takeIf { type -> !type.isJsonNull }?.asString == CONTEXT_BOUNDARY_TYPE }
            ?: return@map storedEvent

        val reasonType = legacyReasonType(event.get(REASON_NAME))

        storedEvent.deepCopy().apply {
            getAsJsonObject("event").add(REASON_NAME, JsonObject().apply {
                addProperty(TYPE_NAME, reasonType)
            })
        }
    }

/**
 * A reason that is missing, not a string, or already an object maps to null and so throws a
 * SchemaViolation. The message shows the raw element, or <missing> when there is none.
 */
private fun legacyReasonType(reason: JsonElement?): String {
    val legacy = reason
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString

    return LEGACY_REASON_TYPES[legacy] ?: throw FailureException(
        SerializationFailures.SchemaViolation("Unknown legacy ContextBoundary reason: ${reason ?: MISSING_REASON}")
    )
}
