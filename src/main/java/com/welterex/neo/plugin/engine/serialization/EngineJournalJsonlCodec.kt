/*
 * Writes and reads journals as JSON Lines. The first line is a header object carrying the schema
 * version and an optional origin, and each following line is one stored event. Decoding checks the
 * header version, parses the event lines, and chains migrations from that version up to the
 * current one. It then maps each object to a StoredEngineEvent through the shared Gson in the
 * companion. Event parsing happens through lazy sequences, so the reader has to stay open until
 * the returned events have been iterated.
 */
package com.welterex.neo.plugin.engine.serialization

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.SerializationFailures
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import com.welterex.neo.plugin.engine.serialization.migrations.migration10sessionInfoUpdate
import com.welterex.neo.plugin.engine.serialization.migrations.migration11subagentCanCancel
import com.welterex.neo.plugin.engine.serialization.migrations.migration12inboundImages
import com.welterex.neo.plugin.engine.serialization.migrations.migration2nameRetryInitiator
import com.welterex.neo.plugin.engine.serialization.migrations.migration3promptSegments
import com.welterex.neo.plugin.engine.serialization.migrations.migration4subagentScope
import com.welterex.neo.plugin.engine.serialization.migrations.migration5contextBoundaryReason
import com.welterex.neo.plugin.engine.serialization.migrations.migration6userChunkSegments
import com.welterex.neo.plugin.engine.serialization.migrations.migration7toolCallDefaults
import com.welterex.neo.plugin.engine.serialization.migrations.migration8dropCapabilityEvents
import com.welterex.neo.plugin.engine.serialization.migrations.migration9sessionConfigs
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

/**
 * The migrations map is keyed by the version each function produces: key 3 turns version-2 objects
 * into version-3 objects.
 */
class EngineJournalJsonlCodec(
    private val migrations: Map<Int, (Sequence<JsonObject>) -> Sequence<JsonObject>> = MIGRATIONS,
    private val firstSchemaVersion: Int = FIRST_SCHEMA_VERSION,
    private val currentSchemaVersion: Int = CURRENT_SCHEMA_VERSION
) {

    fun encode(events: List<StoredEngineEvent>, origin: JournalOrigin = JournalOrigin.Unknown): String =
        StringWriter().also { encodeTo(it, events, origin) }.toString()

    fun encodeTo(writer: Writer, events: List<StoredEngineEvent>, origin: JournalOrigin = JournalOrigin.Unknown) {
        // The header always declares currentSchemaVersion, so encoded output is never written in
        // an older schema.
        writer.append(gson.toJson(header(origin))).append('\n')
        events.forEach { event ->
            writer.append(gson.toJson(storedToJson(event))).append('\n')
        }
    }

    fun decode(text: String): Sequence<StoredEngineEvent> = decodeFrom(text.reader())

    fun decodeFrom(reader: Reader): Sequence<StoredEngineEvent> = decodeWithOrigin(reader).events

    fun decodeWithOrigin(reader: Reader): DecodedJournal {
        // The header and the events must be read from one buffered reader, because lineSequence
        // continues from the line after the header that readLine consumed.
        val buffered = reader as? BufferedReader ?: reader.buffered()
        val headerLine = buffered.readLine()
            ?: throw FailureException(SerializationFailures.EmptyJournal)
        // A blank or non-object header line fails here as MalformedJson rather than as a
        // missing-field error.
        val header = parseObject(headerLine, lineNumber = 1)
        val schemaVersion = header.required("schemaVersion").asInt
        if (schemaVersion > currentSchemaVersion || schemaVersion < firstSchemaVersion) {
            throw FailureException(SerializationFailures.UnsupportedSchemaVersion(schemaVersion))
        }
        // The trailing newline that encodeTo writes yields no extra line, but a blank line between
        // events fails in parseObject.
        val events = buffered.lineSequence().mapIndexed { index, line -> parseObject(line, index + 2) }
        // Upgrade older journals one schema version at a time.
        val upgraded = (schemaVersion until currentSchemaVersion).fold(events) { acc, target ->
            val migrate = migrations[target + 1]
                ?: throw FailureException(SerializationFailures.MissingMigration(target + 1))
            migrate(acc)
        }
        return DecodedJournal(
            origin = header.origin(),
            events = upgraded.map(::storedFromJson)
        )
    }

    /**
     * An absent or JSON-null field becomes null, which mirrors header(), where null origin fields
     * are omitted.
     */
    private fun JsonObject.origin(): JournalOrigin =
        JournalOrigin(optionalString("backendId"), optionalString("agentName"))

    private fun JsonObject.optionalString(name: String): String? =
        get(name)?.takeIf { element -> !element.isJsonNull }?.asString

    /**
     * RuntimeException covers both Gson syntax errors and the IllegalStateException that
     * asJsonObject throws for valid JSON that is not an object.
     */
    private fun parseObject(line: String, lineNumber: Int): JsonObject = try {
        JsonParser.parseString(line).asJsonObject
    } catch (exception: RuntimeException) {
        throw FailureException(SerializationFailures.MalformedJson("Invalid journal JSONL at line $lineNumber"), exception)
    }

    private fun header(origin: JournalOrigin): JsonObject = JsonObject().apply {
        addProperty(SCHEMA_VERSION_NAME, currentSchemaVersion)
        origin.backendId?.let { addProperty(BACKEND_ID_NAME, it) }
        origin.agentName?.let { addProperty(AGENT_NAME_NAME, it) }
    }

    private fun storedToJson(event: StoredEngineEvent): JsonObject = JsonObject().apply {
        addProperty(SEQUENCE_NAME, event.sequence)
        addProperty(TIMESTAMP_MILLIS_NAME, event.timestampMillis)
        // The event is serialized against the declared EngineEvent type rather than its runtime
        // class, matching the adapter that storedFromJson uses to read it back.
        add(EVENT_NAME, gson.toJsonTree(event.event, EngineEvent::class.java))
    }

    /**
     * Expects an object that is already at the current schema, so migrated output must reach this
     * shape.
     */
    internal fun storedFromJson(json: JsonObject): StoredEngineEvent {
        val sequence = json.required("sequence").asLong
        val timestampMillis = json.required("timestampMillis").asLong
        val event = gson.getAdapter(EngineEvent::class.java).fromJsonTree(json.required("event").asJsonObject)
        return StoredEngineEvent(sequence, timestampMillis, event)
    }

    /**
     * A field holding JSON null is rejected the same way as a missing field.
     */
    private fun JsonObject.required(name: String): JsonElement =
        get(name)?.takeIf { !it.isJsonNull }
            ?: throw FailureException(SerializationFailures.SchemaViolation("Missing or null field: $name"))

    companion object {
        const val FIRST_SCHEMA_VERSION = 1
        // Raising this number needs a migration keyed by the new version; without it, decoding any
        // older journal throws MissingMigration.
        const val CURRENT_SCHEMA_VERSION = 12

        // Keys run without gaps from 2 upward, because decoding looks up every version above the
        // journal's own.
        internal val MIGRATIONS: Map<Int, (Sequence<JsonObject>) -> Sequence<JsonObject>> = mapOf(
            2 to ::migration2nameRetryInitiator,
            3 to ::migration3promptSegments,
            4 to ::migration4subagentScope,
            5 to ::migration5contextBoundaryReason,
            6 to ::migration6userChunkSegments,
            7 to ::migration7toolCallDefaults,
            8 to ::migration8dropCapabilityEvents,
            9 to ::migration9sessionConfigs,
            10 to ::migration10sessionInfoUpdate,
            11 to ::migration11subagentCanCancel,
            12 to ::migration12inboundImages,
        )
        private const val SCHEMA_VERSION_NAME = "schemaVersion"
        private const val BACKEND_ID_NAME = "backendId"
        private const val AGENT_NAME_NAME = "agentName"
        private const val SEQUENCE_NAME = "sequence"
        private const val TIMESTAMP_MILLIS_NAME = "timestampMillis"
        const val EVENT_NAME = "event"
        // This single instance is shared by every codec and is used for both directions.
        internal val gson: Gson = Gson().newBuilder()
            .registerTypeAdapterFactory(ValueClassAdapterFactory)
            .registerTypeAdapterFactory(SealedTypeAdapterFactory)
            .create()
    }
}
