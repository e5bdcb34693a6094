/*
 * Maps each stored event on its own, so the result stays lazy and keeps the input's order and
 * count. Only events whose event is a FromBackend wrapper are considered. The wrapper's own event
 * is then unwrapped through InSubagentSession layers, and the flag is written into a copy, never
 * into the stored object.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.google.gson.JsonObject

import kotlin.sequences.Sequence

private const val TYPE_NAME = "type"
private const val FROM_BACKEND_NAME = "FromBackend"
private const val IN_SUBAGENT_SESSION_NAME = "InSubagentSession"
private const val SUBAGENT_SPAWNED_NAME = "SubagentSpawned"
private const val CAN_CANCEL_NAME = "canCancel"

/**
 * Backfills `canCancel: false` on the subagent-spawned message inside a [FROM_BACKEND_NAME] stream event.
 *
 * - [FROM_BACKEND_NAME] ⇒ a stream event `{type, event: …}`.
 * - [IN_SUBAGENT_SESSION_NAME] ⇒ a subagent's own stream message wrapping another `event`, nested to any depth.
 * - [SUBAGENT_SPAWNED_NAME] ⇒ the message itself, at the innermost depth. The flag is added only when it is
 *   absent or null, so a message already written in the new shape is left untouched (idempotent).
 *
 * Events without such a message are returned as they are.
 */
internal fun migration11subagentCanCancel(events: Sequence<JsonObject>): Sequence<JsonObject> {
    return events.map { stored ->
        val line = stored.objectAt("event")
        if (line?.typeName() != FROM_BACKEND_NAME) return@map stored
        val migrated = stored.deepCopy()
        // When no spawned message is found, the unmodified original is returned and the copy is
        // discarded.
        val spawned = migrated.objectAt("event")?.objectAt("event")?.innermostSubagentSpawned() ?: return@map stored
        // The safe call yields null for an absent field, and null != false holds, so both a
        // missing and a JSON-null canCancel become false, while an existing true or false is kept.
        if (spawned.get(CAN_CANCEL_NAME)?.isJsonNull != false) spawned.addProperty(CAN_CANCEL_NAME, false)
        migrated
    }
}

/** The [SUBAGENT_SPAWNED_NAME] message at the innermost `event` of nested [IN_SUBAGENT_SESSION_NAME] wrappers, or null. */
private fun JsonObject.innermostSubagentSpawned(): JsonObject? = when (typeName()) {
    SUBAGENT_SPAWNED_NAME -> this
    IN_SUBAGENT_SESSION_NAME -> objectAt("event")?.innermostSubagentSpawned()
    else -> null
}

private fun JsonObject.objectAt(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.typeName(): String? = get(TYPE_NAME)?.takeUnless { it.isJsonNull }?.asString
