/*
 * Stand-in for an LLM coding agent (none can be had here), speaking the Agent Client Protocol over
 * stdio: initialize, session/new, session/load, session/list, session/delete, session/set_config_option,
 * session/prompt and session/cancel, plus the native config extension methods `_<vendor>/<domain>/<action>`
 * under the vendor namespace the client announces. Its replies are computed from each prompt (Turn.kt).
 * Start: `java -jar neo-stub-agent.jar` (or the neo-agent script beside the pom).
 */
package com.welterex.neo.stub.agent

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

fun main() {
    val home = System.getenv("NEO_STUB_AGENT_HOME")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
        ?: Path.of(System.getProperty("user.home"), ".neo-stub-agent")
    val link = Link(System.`in`, System.out)
    System.setOut(System.err)
    val agent = StubAgent(link, home)
    link.promptArriving = agent::promptArriving
    link.serve(agent::handle)
}

class StubAgent(private val link: Link, private val home: Path) {
    private val store = SessionStore(home)
    private val turns = ConcurrentHashMap<String, Turn>()
    /** Sessions whose prompt has come in but whose turn has not started yet, and those cancelled meanwhile. */
    private val arriving: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val cancelledEarly: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Sessions opened on this connection, the ones told of native config changes. */
    private val live: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile private var forms = false
    @Volatile private var nativeConfig: NativeConfig? = null

    fun promptArriving(params: JsonNode) {
        val id = params.text("sessionId") ?: return
        cancelledEarly.remove(id)
        arriving.add(id)
    }

    fun handle(method: String, params: JsonNode): Any? = when (method) {
        "initialize" -> initialize(params)
        "session/new" -> open(store.create(absolute(params.text("cwd"))), replay = false)
        "session/load" -> open(store.get(params.text("sessionId").orEmpty()), replay = true)
        "session/list" -> list(params)
        "session/delete" -> params.text("sessionId").orEmpty().let { id ->
            turns[id]?.cancel()
            live.remove(id)
            store.delete(id)
            emptyMap<String, Any>()
        }
        "session/set_config_option" -> setConfigOption(params)
        "session/prompt" -> prompt(params)
        "session/cancel" -> params.text("sessionId")?.let { id ->
            if (id in arriving) cancelledEarly.add(id)
            turns[id]?.cancel()
        }.let { null }
        else -> nativeConfig?.handle(method, params) ?: throw RpcError(-32601, "Method not found: $method")
    }

    private fun initialize(params: JsonNode): Map<String, Any?> {
        val capabilities = params["clientCapabilities"]
        forms = capabilities?.get("elicitation")?.get("form")?.isNull == false
        // The client announces the namespace of its native config methods as `_meta.<vendor>.management`.
        val vendor = capabilities?.get("_meta")?.fields()?.asSequence()?.firstOrNull { it.value.has("management") }?.key
        nativeConfig = vendor?.let { NativeConfig(home.resolve("config"), it, ::configChanged) { id -> id?.let(store::find)?.cwd?.let(Path::of) } }
        return mapOf(
            "protocolVersion" to 1,
            "agentCapabilities" to mapOf(
                "loadSession" to true,
                "promptCapabilities" to mapOf("image" to true, "embeddedContext" to true, "audio" to false),
                "mcpCapabilities" to mapOf("http" to false, "sse" to false),
                "sessionCapabilities" to mapOf("list" to emptyMap<String, Any>(), "delete" to emptyMap<String, Any>()),
            ),
            "authMethods" to emptyList<Any>(),
            "agentInfo" to mapOf("name" to "neo-stub-agent", "title" to "Neo stand-in agent", "version" to "1.0"),
            "_meta" to vendor?.let { mapOf(it to nativeConfig!!.advertised()) },
        )
    }

    private fun absolute(cwd: String?): String =
        Path.of(cwd ?: throw RpcError(-32602, "cwd is required")).toAbsolutePath().normalize().toString()

    /** Answers new and load alike; a loaded session first replays its turns as session updates. */
    private fun open(session: StubSession, replay: Boolean): Map<String, Any?> {
        live += session.id
        if (replay) {
            session.history.forEach { message ->
                val kind = if (message.role == "user") "user_message_chunk" else "agent_message_chunk"
                update(session.id, mapOf("sessionUpdate" to kind, "content" to mapOf("type" to "text", "text" to message.text)))
            }
        }
        // Sent just after the answer, once the client knows the session (as agents commonly do): the
        // config options again (acp-core 0.14.0's answer records have no field for them) and the commands.
        Thread {
            Thread.sleep(200)
            update(session.id, mapOf("sessionUpdate" to "config_option_update", "configOptions" to session.configOptions()))
            update(session.id, mapOf("sessionUpdate" to "available_commands_update", "availableCommands" to COMMANDS))
        }.apply { isDaemon = true }.start()
        return (if (replay) emptyMap() else mapOf("sessionId" to session.id)) + session.settings()
    }

    private fun list(params: JsonNode): Map<String, Any?> {
        val cwd = params.text("cwd")?.let(::absolute)
        val sessions = store.all().filter { cwd == null || it.cwd == cwd }.sortedByDescending { it.updatedAt }
        val from = params.text("cursor")?.toIntOrNull() ?: 0
        val page = sessions.drop(from).take(PAGE)
        val next = (from + PAGE).takeIf { it < sessions.size }?.toString()
        return mapOf("sessions" to page.map { it.info() }, "nextCursor" to next)
    }

    private fun setConfigOption(params: JsonNode): Map<String, Any?> {
        val session = store.get(params.text("sessionId").orEmpty())
        // An option is named by its id, or by its category (as a client naming options after modes and models does).
        val axis = AXES.firstOrNull { it.id == params.text("configId") || it.category == params.text("configId") }
            ?: throw RpcError(-32602, "Unknown config option ${params.text("configId")}")
        val value = params.text("value")?.takeIf { v -> axis.choices.any { it.value == v } }
            ?: throw RpcError(-32602, "${axis.name} has no value ${params.text("value")}")
        session.config[axis.id] = value
        store.save(session)
        return mapOf("configOptions" to session.configOptions())
    }

    private fun prompt(params: JsonNode): Map<String, Any?> {
        val session = store.get(params.text("sessionId").orEmpty())
        synchronized(session.turnLock) {
            val turn = Turn(session, params["prompt"] ?: json.createArrayNode(), link, forms, ::update)
            turns[session.id] = turn
            arriving.remove(session.id)
            if (cancelledEarly.remove(session.id)) turn.cancel()
            try {
                return turn.run().also { store.save(session) }
            } finally {
                turns.remove(session.id, turn)
            }
        }
    }

    fun update(sessionId: String, update: Map<String, Any?>) =
        link.notify("session/update", mapOf("sessionId" to sessionId, "update" to update))

    /** Tells the other sessions of this connection that a native config domain changed. */
    private fun configChanged(method: String, bySession: String?) =
        live.filter { it != bySession }.forEach { link.notify(method, mapOf("sessionId" to it)) }

    private companion object {
        const val PAGE = 50
    }
}
