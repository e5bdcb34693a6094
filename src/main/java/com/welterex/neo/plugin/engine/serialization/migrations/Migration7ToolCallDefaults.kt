/*
 * Fills kind with OTHER and status with PENDING on ToolCallStarted events that sit under a
 * FromBackend record, directly or inside nested InSubagentSession wrappers. Each match is
 * deep-copied before it is changed, and all other records come back as the same object. Values
 * that are already set are left alone, so running the migration again on its own output changes
 * nothing.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Fill the kind and status that earlier tool-call start events omitted.
 */
internal fun migration7toolCallDefaults(events: Sequence<JsonObject>): Sequence<JsonObject> =
    events.map { stored ->
        if (stored.objectAt("event")?.typeName() != FROM_BACKEND_NAME) return@map stored
        val migrated = stored.deepCopy()
        val started = migrated.objectAt("event")
            ?.objectAt("event")
            ?.innermostToolCallStarted()
            ?: return@map stored
        started.putIfAbsent(KIND_NAME, DEFAULT_KIND)
        started.putIfAbsent(STATUS_NAME, DEFAULT_STATUS)
        migrated
    }

/**
 * Recurses one InSubagentSession level per call and stops with null at any other type.
 */
private fun JsonObject.innermostToolCallStarted(): JsonObject? = when (typeName()) {
    TOOL_CALL_STARTED_NAME -> this
    IN_SUBAGENT_SESSION_NAME -> objectAt("event")?.innermostToolCallStarted()
    else -> null
}

/**
 * A field that is present but JSON null counts as absent. A present value of any other kind, even
 * a non-string, is kept.
 */
private fun JsonObject.putIfAbsent(name: String, value: String) {
    val element = this[name]
    if (element == null || element.isJsonNull) addProperty(name, value)
}

private fun JsonObject.objectAt(name: String): JsonObject? =
    get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

private fun JsonObject.typeName(): String? =
    get(TYPE_NAME)?.takeIf { !it.isJsonNull }?.asString

private const val TYPE_NAME = "type"
private const val DEFAULT_KIND = "OTHER"
private const val DEFAULT_STATUS = "PENDING"
private const val KIND_NAME = "kind"
private const val STATUS_NAME = "status"
private const val FROM_BACKEND_NAME = "FromBackend"
private const val IN_SUBAGENT_SESSION_NAME = "InSubagentSession"
private const val TOOL_CALL_STARTED_NAME = "ToolCallStarted"
