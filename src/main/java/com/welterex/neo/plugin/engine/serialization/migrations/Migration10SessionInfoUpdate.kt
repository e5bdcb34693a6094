/*
 * Rewrites a stored event stream lazily, one event at a time, and carries a single count of
 * dropped title updates across the stream. Each event's inner event is unwrapped through
 * FromBackend and InSubagentSession layers to look for a title update. That result and the count
 * then decide whether the event passes through as it is, is dropped, or is copied and adjusted.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.google.gson.JsonObject

import kotlin.sequences.Sequence
import kotlin.sequences.sequence

private const val TYPE_NAME = "type"
private const val SEQUENCE_NAME = "sequence"
private const val TITLE_NAME = "title"
private const val FROM_BACKEND_NAME = "FromBackend"
private const val IN_SUBAGENT_SESSION_NAME = "InSubagentSession"
private const val SESSION_TITLE_UPDATED_NAME = "SessionTitleUpdated"
private const val SESSION_INFO_UPDATE_NAME = "SessionInfoUpdate"

/**
 * Turns the legacy `SessionTitleUpdated` signals into `SessionInfoUpdate` messages.
 *
 * - A [SESSION_TITLE_UPDATED_NAME] without a title ⇒ dropped; the sequence numbers of the following events
 *   shift down by the number dropped so far.
 * - A [SESSION_TITLE_UPDATED_NAME] with a non-null title ⇒ renamed to [SESSION_INFO_UPDATE_NAME].
 * - [FROM_BACKEND_NAME] and [IN_SUBAGENT_SESSION_NAME] wrappers are searched through for the title update;
 *   any other event is left untouched apart from its sequence number.
 */
internal fun migration10sessionInfoUpdate(events: Sequence<JsonObject>): Sequence<JsonObject> {
    return sequence {
        // The count lives inside the sequence builder, so every fresh iteration of the result
        // starts again from zero.
        var dropped = 0L
        for (stored in events) {
            val titleUpdate = stored.objectAt("event")?.titleUpdate()
            when {
                titleUpdate == null && dropped == 0L -> yield(stored)
                titleUpdate != null && !titleUpdate.hasTitle() -> dropped++
                else -> {
                    val migrated = stored.deepCopy()
                    migrated.objectAt("event")?.titleUpdate()?.addProperty(TYPE_NAME, SESSION_INFO_UPDATE_NAME)
                    if (dropped > 0) migrated.addProperty(SEQUENCE_NAME, migrated[SEQUENCE_NAME].asLong - dropped)
                    yield(migrated)
                }
            }
        }
    }
}

private fun JsonObject.titleUpdate(): JsonObject? = when (typeName()) {
    SESSION_TITLE_UPDATED_NAME -> this
    FROM_BACKEND_NAME, IN_SUBAGENT_SESSION_NAME -> objectAt("event")?.titleUpdate()
    else -> null
}

private fun JsonObject.hasTitle(): Boolean = get(TITLE_NAME)?.isJsonNull == false

private fun JsonObject.objectAt(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.typeName(): String? = get(TYPE_NAME)?.takeUnless { it.isJsonNull }?.asString
