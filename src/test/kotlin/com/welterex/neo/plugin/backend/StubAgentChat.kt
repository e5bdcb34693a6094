/*
 * Test helper: a chat with the stand-in agent of stubs/agent, started as a process and joined as the
 * program joins it: a config entry, the backend registry built from it, the chat session factory.
 */
package com.welterex.neo.plugin.backend

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.plugin.backend.acp.AcpBackendInstance
import com.welterex.neo.plugin.backend.acp.AcpProcessConfig
import com.welterex.neo.plugin.backend.facade.managed.managedAgentPorts
import com.welterex.neo.plugin.backend.registry.BackendDefinition
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendReadiness
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.backend.registry.DefaultBackendRegistry
import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationHost
import com.welterex.neo.plugin.engine.api.host.ElicitationRequest
import com.welterex.neo.plugin.engine.api.host.PermissionDecision
import com.welterex.neo.plugin.engine.api.host.PermissionHost
import com.welterex.neo.plugin.engine.api.host.PermissionRequest
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.ChatState
import com.welterex.neo.plugin.engine.core.ChatStateReducer
import com.welterex.neo.plugin.engine.core.DefaultChatSessionFactory
import com.welterex.neo.plugin.engine.core.EngineBackendHost
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import com.welterex.neo.plugin.engine.core.engineJournal
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The stand-in agent's entry, as `~/.neo/backends.json` holds one; it keeps its sessions under [home]. */
fun stubAgentEntry(home: Path) = AgentConfigEntry(
    id = "stub",
    displayName = "Stand-in agent",
    command = Path.of(System.getProperty("java.home"), "bin", "java").toString(),
    args = listOf("-jar", System.getProperty("neo.stub.agent.jar")),
    environment = mapOf("NEO_STUB_AGENT_HOME" to home.absolutePathString()),
)

/**
 * The registry over [entries], each started as a plain ACP process. The stand-in is the managed agent's
 * launcher, so it gets that agent's ports (token counts, native config).
 */
fun registryOf(vararg entries: AgentConfigEntry) = DefaultBackendRegistry {
    entries.map { entry ->
        BackendDefinition(BackendDescriptor(entry.id, entry.label, BackendReadiness.READY)) {
            AcpBackendInstance(
                AcpProcessConfig(entry.command, entry.args, entry.environment, requestTimeout = 30.seconds, ports = managedAgentPorts(".neo-stub")),
            )
        }
    }
}

/** Answers permission requests and forms as the test tells it; records what it was asked. */
class ScriptedHost(
    var permission: (PermissionRequest) -> PermissionDecision = { PermissionDecision.Cancelled },
    var form: (ElicitationRequest) -> ElicitationAnswer = { ElicitationAnswer.Cancelled },
) : PermissionHost, ElicitationHost {
    val asked = mutableListOf<Any>()
    override suspend fun requestPermission(request: PermissionRequest) = permission(request.also { asked += it })
    override suspend fun elicit(requestId: String, request: ElicitationRequest) = form(request.also { asked += it })
}

/** One chat in [cwd] with the stand-in agent; [close] ends it and the registry. */
class StubAgentChat(val home: Path = Files.createTempDirectory("neo-stub-home"), val cwd: Path = Files.createTempDirectory("neo-cwd")) : AutoCloseable {
    val registry = registryOf(stubAgentEntry(home))
    val host = ScriptedHost()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val session: ChatSession = runBlocking {
        val backend = registry.openSession("stub", EngineBackendHost(), BackendSessionRequest.New(cwd))
        DefaultChatSessionFactory(scope).create(engineJournal(ChatId("test")), backend, host, host)
    }

    /** The first event from [fromSequence] on that [matches]. */
    fun await(fromSequence: Long = 0, matches: (EngineEvent) -> Boolean): StoredEngineEvent = runBlocking {
        withTimeout(30.seconds) { session.journal.updates(fromSequence).first { matches(it.event) } }
    }

    /** Sends [text] and waits for the end of its turn. */
    fun turn(text: String): BackendEvent.TurnFinished {
        val from = next()
        runBlocking { session.engine.send(Prompt.ofText(text)) }
        return (await(from) { it.backend() is BackendEvent.TurnFinished }.event as EngineEvent.FromBackend).event as BackendEvent.TurnFinished
    }

    /** The chat's state now. */
    fun state(): ChatState = ChatStateReducer().let { reducer -> runBlocking { session.journal.read() }.fold(reducer.initialState, reducer::fold) }

    /** The sequence the next event gets. */
    fun next(): Long = runBlocking { session.journal.read().size.toLong() }

    /** The assistant's text from [fromSequence] on. */
    fun answer(fromSequence: Long = 0): String = runBlocking {
        session.journal.read(fromSequence).mapNotNull { (it.event.backend() as? BackendEvent.AssistantMessageChunk)?.text }.joinToString("")
    }

    override fun close() {
        runBlocking {
            session.dispose()
            registry.dispose()
        }
        scope.cancel()
        listOf(home, cwd).forEach { it.toFile().deleteRecursively() }
    }
}

fun EngineEvent.backend(): BackendEvent? = (this as? EngineEvent.FromBackend)?.event
