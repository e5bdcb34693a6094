/*
 * Stand-in for an LLM coding agent's stored sessions and per-session settings: each session is one JSON
 * file under <home>/sessions (home: $NEO_STUB_AGENT_HOME, else ~/.neo-stub-agent), holding its folder,
 * title, config choices (model, mode, thinking level), token totals and the text of every turn, so that
 * session/list, session/load and session/delete work across restarts.
 */
package com.welterex.neo.stub.agent

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Choice(val value: String, val name: String, val description: String)

/** One config option offered as an ACP `select`; [category] is the axis the client files it under. */
class Axis(val id: String, val name: String, val category: String, val choices: List<Choice>) {
    val default: String get() = choices.first().value
}

val MODEL = Axis("model", "Model", "model", listOf(
    Choice("stub-small", "Stub Small", "32k-token context, streams a few words at a time"),
    Choice("stub-large", "Stub Large", "200k-token context, streams word by word"),
))
val MODE = Axis("mode", "Mode", "mode", listOf(
    Choice("ask", "Ask", "asks permission before each edit"),
    Choice("edit", "Edit", "edits files without asking"),
    Choice("plan", "Plan", "read-only: describes edits and changes nothing"),
))
val THINKING = Axis("thinking", "Thinking", "thought_level", listOf(
    Choice("off", "Off", "answers without reasoning"),
    Choice("low", "Low", "a short reasoning note first"),
    Choice("high", "High", "reasons over every line of the prompt first"),
))
val AXES = listOf(MODEL, MODE, THINKING)

fun contextWindow(model: String): Long = if (model == "stub-large") 200_000 else 32_000

/** A rough token count: one token for every four characters. */
fun tokens(text: String): Long = (text.length + 3L) / 4

class Message(val role: String, val text: String)

class StubSession(
    val id: String,
    val cwd: String,
    var title: String? = null,
    var updatedAt: String = Instant.now().toString(),
    config: Map<String, String> = AXES.associate { it.id to it.default },
    history: List<Message> = emptyList(),
    var inputTokens: Long = 0,
    var outputTokens: Long = 0,
) {
    val config: MutableMap<String, String> = ConcurrentHashMap(config)
    val history: MutableList<Message> = CopyOnWriteArrayList(history)
    /** Set by an "allow always" answer: later edits of this session are not asked for again. */
    @Volatile var editsAllowed = false
    /** Prompts that failed on purpose (`fail`); sent again, they succeed. */
    val failedOnce: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** One turn at a time per session. */
    val turnLock = Any()

    fun configOptions(): List<Map<String, Any?>> = AXES.map { axis ->
        mapOf(
            "type" to "select", "id" to axis.id, "name" to axis.name, "category" to axis.category,
            "currentValue" to config[axis.id],
            "options" to axis.choices.map { mapOf("value" to it.value, "name" to it.name, "description" to it.description) },
        )
    }

    /** The session's settings as session/new and session/load answer them: config options, plus modes and models. */
    fun settings(): Map<String, Any?> = mapOf(
        "configOptions" to configOptions(),
        "modes" to mapOf(
            "currentModeId" to config[MODE.id],
            "availableModes" to MODE.choices.map { mapOf("id" to it.value, "name" to it.name, "description" to it.description) },
        ),
        "models" to mapOf(
            "currentModelId" to config[MODEL.id],
            "availableModels" to MODEL.choices.map { mapOf("modelId" to it.value, "name" to it.name, "description" to it.description) },
        ),
    )

    fun info(): Map<String, Any?> = mapOf("sessionId" to id, "cwd" to cwd, "title" to title, "updatedAt" to updatedAt)

    fun toJson(): Map<String, Any?> = info() + mapOf(
        "config" to config, "inputTokens" to inputTokens, "outputTokens" to outputTokens,
        "history" to history.map { mapOf("role" to it.role, "text" to it.text) },
    )

    companion object {
        fun fromJson(node: JsonNode) = StubSession(
            id = node.text("sessionId")!!,
            cwd = node.text("cwd")!!,
            title = node.text("title"),
            updatedAt = node.text("updatedAt") ?: Instant.now().toString(),
            config = AXES.associate { axis ->
                axis.id to (node["config"]?.text(axis.id)?.takeIf { v -> axis.choices.any { it.value == v } } ?: axis.default)
            },
            history = node["history"]?.map { Message(it.text("role")!!, it.text("text").orEmpty()) }.orEmpty(),
            inputTokens = node["inputTokens"]?.asLong() ?: 0,
            outputTokens = node["outputTokens"]?.asLong() ?: 0,
        )
    }
}

/** The sessions on disk; a session read once stays the same object while the agent runs. */
class SessionStore(home: Path) {
    private val folder: Path = home.resolve("sessions")
    private val open = ConcurrentHashMap<String, StubSession>()

    private fun file(id: String): Path = folder.resolve("$id.json")

    fun create(cwd: String): StubSession = StubSession(UUID.randomUUID().toString(), cwd).also { open[it.id] = it; save(it) }

    fun find(id: String): StubSession? = open[id] ?: file(id).takeIf { Files.isRegularFile(it) }
        ?.let { StubSession.fromJson(json.readTree(it.toFile())) }
        ?.let { open.putIfAbsent(id, it) ?: it }

    fun get(id: String): StubSession = find(id) ?: throw RpcError(-32602, "Unknown session $id")

    fun save(session: StubSession) = synchronized(session) {
        Files.createDirectories(folder)
        val temporary = Files.createTempFile(folder, session.id, ".tmp")
        json.writeValue(temporary.toFile(), session.toJson())
        Files.move(temporary, file(session.id), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    fun all(): List<StubSession> = if (!Files.isDirectory(folder)) emptyList() else Files.list(folder).use { files ->
        files.filter { it.fileName.toString().endsWith(".json") }.toList()
    }.mapNotNull { runCatching { find(it.fileName.toString().removeSuffix(".json")) }.getOrNull() }

    fun delete(id: String) {
        open.remove(id)
        if (!Files.deleteIfExists(file(id))) throw RpcError(-32602, "Unknown session $id")
    }
}
