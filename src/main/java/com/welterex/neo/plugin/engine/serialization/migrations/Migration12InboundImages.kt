/*
 * Maps each stored event to an edited deep copy in two passes. First, when the event is a
 * FromBackend wrapper whose innermost event, through InSubagentSession layers, is an assistant
 * chunk, its text is moved into a Text segment. Then a recursive walk over every object and array
 * rewrites image mentions in place. Both passes change only the copy, so callers keep the input
 * events as they were.
 */
package com.welterex.neo.plugin.engine.serialization.migrations

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.SerializationFailures
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlin.sequences.Sequence

private const val TYPE_NAME = "type"
private const val FROM_BACKEND_NAME = "FromBackend"
private const val IN_SUBAGENT_SESSION_NAME = "InSubagentSession"
private const val ASSISTANT_MESSAGE_CHUNK_NAME = "AssistantMessageChunk"
private const val TEXT_NAME = "text"
private const val SEGMENT_NAME = "segment"
private const val TEXT_SEGMENT_NAME = "Text"
private const val IMAGE_NAME = "Image"
private const val FILE_NAME = "File"
private const val URI_NAME = "uri"
private const val PATH_NAME = "path"
private const val MIME_TYPE_NAME = "mimeType"
private const val SOURCE_NAME = "source"

/**
 * Converts stored events to the multimodal conversation format.
 *
 * - [ASSISTANT_MESSAGE_CHUNK_NAME]'s plain `text` becomes
 *   `segment: {"type": "Text", "text": ...}`.
 * - Every legacy image mention (`{"type": "Image", "uri": ..., "mimeType": ...}`, no `source`) becomes
 *   `{"type": "Image", "source": {"type": "File", "path": ..., "mimeType": ...}}`, wherever it appears in the
 *   event, so it is applied by tree walk.
 *
 * The walk rewrites the legacy shape only: an image with `source` present is left alone, which keeps
 * the image rewrite idempotent.
 */
internal fun migration12inboundImages(events: Sequence<JsonObject>): Sequence<JsonObject> {
    return events.map { stored ->
        val migrated = stored.deepCopy()
        migrated.assistantChunk()?.rewriteToSegment()
        migrated.rewriteImageMentions()
        migrated
    }
}

/** The [ASSISTANT_MESSAGE_CHUNK_NAME] message at the innermost `event` of a [FROM_BACKEND_NAME] wrapper, or null. */
private fun JsonObject.assistantChunk(): JsonObject? {
    val payload = objectAt("event")
    if (payload?.typeName() != FROM_BACKEND_NAME) return null
    return payload.objectAt("event")?.innermostChunk()
}

private fun JsonObject.innermostChunk(): JsonObject? = when (typeName()) {
    ASSISTANT_MESSAGE_CHUNK_NAME -> this
    IN_SUBAGENT_SESSION_NAME -> objectAt("event")?.innermostChunk()
    else -> null
}

private fun JsonObject.rewriteToSegment() {
    // remove returns the old text, or null when it was absent. So
    // {"type":"AssistantMessageChunk","text":"hi"} ends up with
    // "segment":{"type":"Text","text":"hi"}, and a chunk with no text gets an empty-string
    // segment.
    add(SEGMENT_NAME, textSegment(legacyText(remove(TEXT_NAME))))
}

/**
 * Only a JSON string is accepted as text. A number, object or array stops the migration with a
 * schema-violation failure instead of being coerced.
 */
private fun legacyText(text: JsonElement?): String = when {
    text == null || text.isJsonNull -> ""
    text.isJsonPrimitive && text.asJsonPrimitive.isString -> text.asString
    else -> throw FailureException(SerializationFailures.SchemaViolation("Malformed legacy AssistantMessageChunk text: $text"))
}

private fun textSegment(text: String): JsonObject = JsonObject().apply {
    addProperty(TYPE_NAME, TEXT_SEGMENT_NAME)
    addProperty(TEXT_NAME, text)
}

private fun JsonElement.rewriteImageMentions() {
    when {
        isJsonArray -> asJsonArray.forEach(JsonElement::rewriteImageMentions)
        isJsonObject -> {
            val obj = asJsonObject
            if (obj.isLegacyImageMention()) {
                val uri = obj.remove(URI_NAME)
                // The uri value moves unchanged into source.path, and mimeType moves into source
                // only when present. For example, {"type":"Image","uri":"u","mimeType":"m"}
                // becomes {"type":"Image","source":{"type":"File","path":"u","mimeType":"m"}}.
                obj.add(SOURCE_NAME, fileSource(uri, obj.remove(MIME_TYPE_NAME)))
            }
            // Children are walked after the rewrite, so the new source object is visited too. Its
            // type is File, so it is not rewritten again.
            obj.entrySet().forEach { it.value.rewriteImageMentions() }
        }
    }
}


/** A legacy image mention: it carries a `uri` but no `source`. */
private fun JsonObject.isLegacyImageMention(): Boolean = typeName() == IMAGE_NAME && has(URI_NAME) && !has(SOURCE_NAME)

private fun fileSource(uri: JsonElement, mimeType: JsonElement?): JsonObject = JsonObject().apply {
    addProperty(TYPE_NAME, FILE_NAME)
    add(PATH_NAME, uri)
    if (mimeType != null) add(MIME_TYPE_NAME, mimeType)
}

private fun JsonObject.objectAt(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * Here a type field that is an object or array yields null, so the walk can pass over arbitrary
 * objects whose type is not a primitive.
 */
private fun JsonObject.typeName(): String? = get(TYPE_NAME)?.takeIf { it.isJsonPrimitive }?.asString
