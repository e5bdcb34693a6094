/*
 * Lazily maps stored event records, giving each TurnRetried event an AUTOMATIC initiator. All
 * other records pass through as the same instance.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.google.gson.JsonObject
import kotlin.sequences.Sequence

private const val TYPE_NAME = "type"

private const val RETRIED_TYPE = "TurnRetried"

private const val INITIATOR_NAME = "initiator"

/** Adds the `AUTOMATIC` initiator to legacy retry events. */
internal fun migration2nameRetryInitiator(events: Sequence<JsonObject>): Sequence<JsonObject> =
    events.map { storedEvent ->
        val event = storedEvent.get("event")?.takeIf { it.isJsonObject }?.asJsonObject
        // A missing or non-object event, or a null type, leaves the record untouched.
        val type = event?.get(TYPE_NAME)?.takeIf { !it.isJsonNull }?.asString

        if (type != RETRIED_TYPE) {
            storedEvent
        } else {
            // The deep copy leaves the caller's record unchanged, and addProperty overwrites any
            // existing initiator value.
            storedEvent.deepCopy().apply {
                getAsJsonObject("event").addProperty(INITIATOR_NAME, "AUTOMATIC")
            }
        }
    }
