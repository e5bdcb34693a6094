/*
 * Turns a TelemetryEvent into one JSON line with Gson. The outer envelope carries a fixed type and
 * recorder version, device, account, host and OS context, the occurrence kind mapped to an
 * interaction kind, and a nested jsonPayload. The payload holds the run, installation, correlation
 * identifiers, subject, configuration and outcome. Optional values that are absent are left out,
 * except projectId, which falls back to an empty string.
 */
@file:JvmName("EventRenderingKt")

package com.welterex.neo.telemetry.delivery

import com.welterex.neo.build.ProductBuildConfig
import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEvent
import com.welterex.neo.telemetry.TelemetryValue
import com.welterex.neo.telemetry.TokenUsage
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * One Gson instance serves every render. It only writes trees built here.
 */
private val gson = Gson()

private const val EVENT_TYPE = "agentco_event"

/**
 * Sent unchanged as recorderVersion on every event.
 */
private const val RECORDER_VERSION = "29"

private const val UNKNOWN = "unknown"

private const val UNAVAILABLE = "unavailable"

/** This event as the line the event store retains. */
fun TelemetryEvent.render(): String =
    gson.toJson(rendered())

private fun TelemetryEvent.rendered(): JsonObject = JsonObject().apply {
    addProperty("type", EVENT_TYPE)
    addProperty("recorderVersion", RECORDER_VERSION)
    addProperty("userUid", context.deviceId)
    // addStated keeps accountUid out of the envelope when it is null.
    addStated("accountUid", accountUid)
    addProperty("requestUid", occurrenceId)
    addProperty("timestamp", occurredAtMillis)
    addProperty("pluginVersion", context.productVersion)
    // Unlike workspaceId in the payload, projectId is always present and is empty when no
    // workspace is known.
    addProperty("projectId", correlation.workspaceId ?: "")
    addProperty("ideName", context.hostProductName)
    addProperty("ideVersion", context.hostBuildNumber)
    addProperty("ideVersionName", context.hostVersionName)
    addProperty("osName", context.osName)
    addProperty("osVersion", context.osVersion)
    addProperty("osArch", context.osArch)
    addProperty("interactionKind", kind.interactionKind())
    addProperty("eventId", name.value)
    // The payload is nested as a JSON object, not as an encoded string.
    add("jsonPayload", payload())
}

private fun TelemetryEvent.payload(): JsonObject = JsonObject().apply {
    addProperty("product", ProductBuildConfig.telemetryProduct)
    addProperty("runId", runId)
    addProperty("installation", context.installation.name)
    addIdentifiers(correlation)
    // An empty subject map is left out rather than written as an empty object.
    if (subject.isNotEmpty()) add("subject", subject.rendered())
    // Values writes an object, Unavailable writes a plain string, and None writes no key. This
    // lets a reader tell "not configured" from "could not be read".
    when (val configured = configuration) {
        is EventConfiguration.Values -> add("configuration", configured.values.rendered())
        EventConfiguration.Unavailable -> addProperty("configuration", UNAVAILABLE)
        EventConfiguration.None -> Unit
    }
    outcome?.let { add("outcome", it.rendered()) }
}

private fun JsonObject.addIdentifiers(correlation: EventCorrelation) {
    addStated("chatOpeningId", correlation.chatOpeningId)
    addStated("conversationId", correlation.conversationId)
    addStated("agentTurnId", correlation.agentTurnId)
    addStated("repeatedTurnId", correlation.repeatedTurnId)
    addStated("toolCallId", correlation.toolCallId)
    addStated("requestId", correlation.requestId)
    addStated("workspaceId", correlation.workspaceId)
}

/**
 * Keeps the key out of the object entirely when the value is null.
 */
private fun JsonObject.addStated(key: String, value: String?) {
    if (value != null) addProperty(key, value)
}

private fun Map<String, TelemetryValue>.rendered(): JsonObject = JsonObject().apply {
    // JsonObject keeps insertion order, so keys appear in the map's iteration order.
    for ((key, value) in this@rendered) add(key, value.rendered())
}

private fun TelemetryValue.rendered(): JsonElement = when (this) {
    is TelemetryValue.Text -> JsonPrimitive(value)
    is TelemetryValue.Count -> JsonPrimitive(value)
    is TelemetryValue.Flag -> JsonPrimitive(value)
    is TelemetryValue.Items -> JsonArray().apply { values.forEach(::add) }
    // Unknown and Unavailable become objects with a state field, so they cannot be mistaken for a
    // Text value of the same word.
    TelemetryValue.Unknown -> JsonObject().apply { addProperty("state", UNKNOWN) }
    TelemetryValue.Unavailable -> JsonObject().apply { addProperty("state", UNAVAILABLE) }
}

private fun EventOutcome.rendered(): JsonObject = JsonObject().apply {
    // result and durationMillis are shared by every outcome. For example, a duration of 1.5
    // seconds is written as 1500. The when below adds each kind's own fields.
    addProperty("result", result())
    duration?.let { addProperty("durationMillis", it.inWholeMilliseconds) }
    when (this@rendered) {
        is EventOutcome.Succeeded -> tokens?.let { addTokens(it) }
        is EventOutcome.Cancelled -> Unit
        is EventOutcome.Interrupted -> addProperty("reason", reason.name)
        is EventOutcome.Failed -> {
            // Every failure carries both its category and its detail.
            addProperty("category", category.name)
            addProperty("detail", detail)
        }
    }
}

private fun JsonObject.addTokens(tokens: TokenUsage) {
    // Each count is written only when known. The counts go straight onto the outcome object, not
    // under a nested key.
    tokens.inputTokens?.let { addProperty("inputTokens", it) }
    tokens.outputTokens?.let { addProperty("outputTokens", it) }
    tokens.totalTokens?.let { addProperty("totalTokens", it) }
}

/**
 * The when has no else branch, so every outcome kind must be given a name here for it to compile.
 */
private fun EventOutcome.result(): String = when (this) {
    is EventOutcome.Succeeded -> "succeeded"
    is EventOutcome.Cancelled -> "cancelled"
    is EventOutcome.Interrupted -> "interrupted"
    is EventOutcome.Failed -> "failed"
}

/**
 * Maps internal kinds to the names sent on the wire. For example, SYSTEM_FACT is sent as
 * SYSTEM_INFO.
 */
private fun OccurrenceKind.interactionKind(): String = when (this) {
    OccurrenceKind.USER_ACTION -> "USER_CLICK"
    OccurrenceKind.SYSTEM_FACT -> "SYSTEM_INFO"
    OccurrenceKind.GENERATED_CONTENT_DECISION -> "ACCEPTANCE"
}
