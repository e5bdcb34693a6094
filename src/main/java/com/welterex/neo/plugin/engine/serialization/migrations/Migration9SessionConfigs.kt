/*
 * Each stored record is deep-copied, so the input is never modified, and its "event" element is
 * followed down through nested "event" fields until a config-updated, option-requested or
 * option-failed event is found. That event is rewritten in place. Malformed shapes throw a
 * SchemaViolation failure and stop the migration. The only content dropped without an error is
 * Toggle options and Select options whose category has no role.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.SerializationFailures
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Rewrites persisted session-config events. The options list of `SessionConfigUpdated` becomes one
 * `configs` map keyed by role. Option update requests and failures become `ConfigChangeRequested`
 * and `ConfigChangeFailed`, with the protocol option id folded into a string key.
 */
internal fun migration9sessionConfigs(events: Sequence<JsonObject>): Sequence<JsonObject> =
    events.map { stored -> stored.deepCopy().apply { this["event"]?.let(::migrateEvents) } }

/**
 * Non-object elements end the walk. After a handled type is rewritten the walk returns, so events
 * nested inside it are not visited.
 */
private fun migrateEvents(element: JsonElement) {
    if (!element.isJsonObject) return
    val event = element.asJsonObject
    when (event.typeName()) {
        CONFIG_UPDATED_TYPE -> return migrateConfigUpdated(event)
        REQUESTED_TYPE -> return migrateOptionRequest(event, CONFIG_REQUESTED_TYPE)
        FAILED_TYPE -> return migrateOptionRequest(event, CONFIG_FAILED_TYPE)
    }
    event["event"]?.let(::migrateEvents)
}

private fun migrateConfigUpdated(obj: JsonObject) {
    // The options array is removed before it is validated. A missing or non-array value throws.
    val options = obj.remove(OPTIONS_NAME)?.takeIf(JsonElement::isJsonArray)?.asJsonArray
        ?: throw schemaViolation("SessionConfigUpdated without an options array")
    val configs = JsonObject()
    // For example, two Select options with category "model" both map to role MODEL, and only the
    // first lands in configs.
    options.forEach { element ->
        val (role, config) = element.toConfig() ?: return@forEach
        // The first option of a role wins.
        if (!configs.has(role)) configs.add(role, config)
    }
    obj.add(CONFIGS_NAME, configs)
}

private fun migrateOptionRequest(obj: JsonObject, newType: String) {
    obj.addProperty(TYPE_NAME, newType)
    // The type is already replaced when a missing optionId throws, but the exception aborts the
    // migration anyway.
    val optionId = obj.remove(OPTION_ID_NAME) ?: throw schemaViolation("$newType without an optionId")
    obj.addProperty(KEY_NAME, optionId.toKey())
}

private fun JsonElement.toConfig(): Pair<String, JsonObject>? {
    if (!isJsonObject) throw schemaViolation("Config option is not an object")
    val option = asJsonObject
    val id = option[ID_NAME] ?: throw schemaViolation("Config option without an id")
    // A category that is not a string counts as absent, so the Select option is dropped rather
    // than rejected.
    val category = option[CATEGORY_NAME]?.takeUnless(JsonElement::isJsonNull)?.asStringOrNull()
    return when (option.typeName()) {
        SELECT_TYPE -> {
            // Options whose category has no known role are dropped.
            val role = category?.let { ROLES_BY_CATEGORY[it] } ?: return null
            val available =
                when (val choices = option[CHOICES_NAME]?.takeUnless(JsonElement::isJsonNull)) {
                    null -> JsonArray()
                    else -> {
                        if (!choices.isJsonArray) throw schemaViolation("Config option choices are not an array")
                        JsonArray().also { array -> choices.asJsonArray.forEach { array.add(it.toValue()) } }
                    }
                }
            val currentId = option[CURRENT_VALUE_NAME]?.takeUnless(JsonElement::isJsonNull)?.asStringOrNull()
            // The match runs against the already translated choices, so currentValue is compared
            // with each choice's original "value". For example, currentValue "fast" picks
            // {id:"fast", label:"Fast"}. No match, or a non-string currentValue, leaves current
            // out.
            val current =
                available.map { it.asJsonObject }
                    .firstOrNull { currentId != null && it[ID_NAME]?.asStringOrNull() == currentId }
            val config =
                JsonObject().apply {
                    addProperty(KEY_NAME, id.toKey())
                    // A copy is added because the same choice object also stays inside available.
                    current?.let { add(CURRENT_NAME, it.deepCopy()) }
                    add(AVAILABLE_NAME, available)
                }
            role to config
        }

        // Toggle options are dropped, but their presence still passes validation.
        TOGGLE_TYPE -> null
        else -> throw schemaViolation("Unknown config option type: ${option[TYPE_NAME]}")
    }
}

private fun JsonElement.toValue(): JsonObject {
    if (!isJsonObject) throw schemaViolation("Config option choice is not an object")
    val choice = asJsonObject
    return JsonObject().apply {
        // Choice fields are renamed from value to id and from name to label. Fields absent from
        // the choice are simply omitted.
        copy(choice, VALUE_NAME, ID_NAME)
        copy(choice, NAME_NAME, LABEL_NAME)
        copy(choice, DESCRIPTION_NAME, DESCRIPTION_NAME)
    }
}

private fun JsonElement.toKey(): String {
    if (!isJsonObject) throw schemaViolation("Config option id is not an object")
    val id = asJsonObject
    return when (id.typeName()) {
        // Every Model id maps to the same key, so its other fields are ignored.
        MODEL_ID_TYPE -> MODEL_KEY

        CUSTOM_ID_TYPE -> id[VALUE_NAME]?.asStringOrNull()
            ?: throw schemaViolation("Custom config option id without a value")

        else -> throw schemaViolation("Unknown config option id type: ${id[TYPE_NAME]}")
    }
}

private fun JsonObject.copy(from: JsonObject, fromName: String, toName: String) {
    from[fromName]?.let { add(toName, it) }
}

private fun JsonObject.typeName(): String? = this[TYPE_NAME]?.asStringOrNull()

/**
 * Numbers, booleans, objects and JSON null give null, which makes typeName fall through every when
 * branch.
 */
private fun JsonElement.asStringOrNull(): String? =
    takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

private fun schemaViolation(detail: String) =
    FailureException(SerializationFailures.SchemaViolation(detail))

private const val EVENT_NAME = "event"
private const val TYPE_NAME = "type"
private const val OPTIONS_NAME = "options"
private const val CONFIGS_NAME = "configs"
private const val OPTION_ID_NAME = "optionId"
private const val KEY_NAME = "key"
private const val ID_NAME = "id"
private const val NAME_NAME = "name"
private const val LABEL_NAME = "label"
private const val DESCRIPTION_NAME = "description"
private const val CATEGORY_NAME = "category"
private const val CURRENT_VALUE_NAME = "currentValue"
private const val CURRENT_NAME = "current"
private const val AVAILABLE_NAME = "available"
private const val VALUE_NAME = "value"
private const val CHOICES_NAME = "choices"
private const val CONFIG_UPDATED_TYPE = "SessionConfigUpdated"
private const val REQUESTED_TYPE = "SessionConfigOptionUpdateRequested"
private const val CONFIG_REQUESTED_TYPE = "ConfigChangeRequested"
private const val FAILED_TYPE = "SessionConfigOptionUpdateFailed"
private const val CONFIG_FAILED_TYPE = "ConfigChangeFailed"
private const val SELECT_TYPE = "Select"
private const val TOGGLE_TYPE = "Toggle"
private const val MODEL_ID_TYPE = "Model"
private const val CUSTOM_ID_TYPE = "Custom"
private const val MODEL_KEY = "model"

/**
 * Keys are stored category strings, and values become the role keys of configs.
 */
private val ROLES_BY_CATEGORY = mapOf("model" to "MODEL", "thought_level" to "THINKING")
