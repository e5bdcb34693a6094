/*
 * Rewrites stored records whose outer event is FromBackend and whose inner event, directly or
 * inside any number of InSubagentSession wrappers, is a UserMessageChunk. Each matching record is
 * deep-copied and its innermost chunk rebuilt: the text and mentions fields are removed and
 * replaced by one segments array. Records that do not match come back as the same object. Because
 * Sequence.map is lazy, a malformed chunk raises its FailureException only when the caller
 * iterates to that record.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.SerializationFailures
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A legacy `UserMessageChunk` stored text and mentions separately. Rebuild the event in
 * the current segment representation at any session-layer depth.
 */
internal fun migration6userChunkSegments(events: Sequence<JsonObject>): Sequence<JsonObject> =
    events.map { stored ->
        if (stored.objectAt("event")?.typeName() != FROM_BACKEND_NAME) return@map stored
        // Edits go to the copy so the caller's record stays unchanged; if no chunk is found below,
        // the original is returned and the copy discarded.
        val migrated = stored.deepCopy()
        // The search starts at record.event.event, one level under the FromBackend wrapper.
        val chunk = migrated.objectAt("event")
            ?.objectAt("event")
            ?.innermostChunk()
            ?: return@map stored
        chunk.rewriteToSegments()
        migrated
    }

/**
 * Each InSubagentSession level costs one recursive call; a missing or different type ends the
 * search with null.
 */
private fun JsonObject.innermostChunk(): JsonObject? = when (typeName()) {
    USER_MESSAGE_CHUNK_NAME -> this
    IN_SUBAGENT_SESSION_NAME -> objectAt("event")?.innermostChunk()
    else -> null
}

private fun JsonObject.rewriteToSegments() {
    // remove returns the old value or null, so reading and deleting the legacy field happen in one
    // step.
    val text = legacyText(remove(TEXT_NAME))
    val mentions = legacyMentions(remove(MENTIONS_NAME))
    val segmentsJson = JsonArray()
    // The Text segment always comes first when present; mention segments follow in their stored
    // order. Empty text with no mentions leaves an empty segments array.
    if (text.isNotEmpty()) {
        segmentsJson.add(textSegment(text))
    }
    mentions.forEach { mention ->
        segmentsJson.add(mentionSegment(mention))
    }
    add(SEGMENTS_NAME, segmentsJson)
}

private fun legacyText(text: JsonElement?): String = when {
    text == null || text.isJsonNull -> {
        ""
    }
    text.isJsonPrimitive && text.asJsonPrimitive.isString -> {
        text.asString
    }
    else -> {
        throw schemaViolation(TEXT_NAME, text)
    }
}

/**
 * An absent or JSON-null mentions field means no mentions; the first mention that is not an object
 * with a string uri aborts the whole migration.
 */
private fun legacyMentions(mentions: JsonElement?): List<JsonObject> = when {
    mentions == null || mentions.isJsonNull -> {
        emptyList()
    }
    mentions.isJsonArray -> {
        mentions.asJsonArray.map { mention ->
            if (mention.isJsonObject && mention.asJsonObject.hasStringUri()) {
                mention.asJsonObject
            } else {
                throw schemaViolation(MENTIONS_NAME, mention)
            }
        }
    }
    else -> {
        throw schemaViolation(MENTIONS_NAME, mentions)
    }
}

private fun JsonObject.hasStringUri(): Boolean = get(URI_NAME)
    ?.let { uri -> uri.isJsonPrimitive && uri.asJsonPrimitive.isString }
    ?: false

private fun schemaViolation(field: String, value: JsonElement): FailureException =
    FailureException(
        SerializationFailures.SchemaViolation("Malformed legacy UserMessageChunk $field: $value"),
    )

private fun textSegment(text: String): JsonObject = JsonObject().apply {
    addProperty("type", TEXT_SEGMENT_NAME)
    addProperty(TEXT_NAME, text)
}

/**
 * The whole legacy mention object is kept under mention, next to a display text taken from its
 * uri.
 */
private fun mentionSegment(mention: JsonObject): JsonObject = JsonObject().apply {
    addProperty("type", MENTION_SEGMENT_NAME)
    addProperty(TEXT_NAME, mention.displayName())
    add(MENTION_NAME, mention)
}

private fun JsonObject.displayName(): String {
    val uri = get(URI_NAME).asString
    val tail = uri.substringAfterLast('/')
    return tail.ifEmpty { uri }
}

private fun JsonObject.objectAt(name: String): JsonObject? =
    get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

private fun JsonObject.typeName(): String? =
    get(TYPE_NAME)?.takeIf { !it.isJsonNull }?.asString

private const val TYPE_NAME = "type"
private const val TEXT_NAME = "text"
private const val MENTIONS_NAME = "mentions"
private const val MENTION_NAME = "mention"
private const val SEGMENTS_NAME = "segments"
private const val URI_NAME = "uri"
private const val FROM_BACKEND_NAME = "FromBackend"
private const val IN_SUBAGENT_SESSION_NAME = "InSubagentSession"
private const val USER_MESSAGE_CHUNK_NAME = "UserMessageChunk"
private const val TEXT_SEGMENT_NAME = "Text"
private const val MENTION_SEGMENT_NAME = "Mention"
