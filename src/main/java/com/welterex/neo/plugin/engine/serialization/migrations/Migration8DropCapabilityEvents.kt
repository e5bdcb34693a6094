/*
 * Lazily drops every record whose event is BackendCapabilitiesUpdated at any depth of FromBackend
 * or InSubagentSession wrappers. It keeps a running count of the records dropped so far. A kept
 * record is yielded as-is until the first drop; after that it is copied and its sequence number
 * lowered by that count. Example: sequences 1, 2, 3, 4 with 2 dropped yield 1, 3→2 and 4→3.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Drop persisted backend capability update records and renumber every later
 * event so the stored sequence numbers stay dense.
 */
internal fun migration8dropCapabilityEvents(events: Sequence<JsonObject>): Sequence<JsonObject> =
    sequence {
        var dropped = 0L
        for (stored in events) {
            val event = stored.objectAt("event")
            if (event?.isCapabilitiesUpdate() == true) {
                dropped += 1
            } else if (dropped == 0L) {
                yield(stored)
            } else {
                // The copy keeps the caller's record unchanged. Its sequence field must be present
                // and numeric, because it is read without a null check.
                val rebased = stored.deepCopy()
                rebased.addProperty(SEQUENCE_NAME, rebased[SEQUENCE_NAME].asLong - dropped)
                yield(rebased)
            }
        }
    }

/**
 * The check starts at record.event, and there either wrapper type may appear at any level before
 * the update itself.
 */
private fun JsonObject.isCapabilitiesUpdate(): Boolean = when (typeName()) {
    CAPABILITIES_UPDATED_NAME -> true
    FROM_BACKEND_NAME, IN_SUBAGENT_SESSION_NAME ->
        objectAt("event")?.isCapabilitiesUpdate() ?: false
    else -> false
}

private fun JsonObject.objectAt(name: String): JsonObject? =
    get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

private fun JsonObject.typeName(): String? =
    get(TYPE_NAME)?.takeIf { !it.isJsonNull }?.asString

private const val TYPE_NAME = "type"
private const val SEQUENCE_NAME = "sequence"
private const val FROM_BACKEND_NAME = "FromBackend"
private const val IN_SUBAGENT_SESSION_NAME = "InSubagentSession"
private const val CAPABILITIES_UPDATED_NAME = "BackendCapabilitiesUpdated"
