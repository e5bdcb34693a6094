/*
 * Rules the ACP backend's jobs rest on where acp-core 0.14.0 lacks a piece: the compat session update,
 * config options from mode and model states, error frames as failures, and an agent that cannot start.
 */
package com.welterex.neo.plugin.backend

import com.agentclientprotocol.sdk.spec.AcpClientSession.AcpError
import com.agentclientprotocol.sdk.spec.AcpSchema
import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.acp.AcpOperation
import com.welterex.neo.plugin.backend.acp.awaitAcpResponse
import com.welterex.neo.plugin.backend.acp.compat.acpObjectMapper
import com.welterex.neo.plugin.backend.acp.config.sessionConfigOptions
import com.welterex.neo.plugin.backend.acp.config.toSessionConfigs
import com.welterex.neo.plugin.backend.acp.mapUpdate
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ConfigValue
import com.welterex.neo.plugin.engine.api.model.SessionConfig
import com.welterex.neo.plugin.engine.core.EngineBackendHost
import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import java.io.IOException
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import reactor.core.publisher.Mono

/**
 * The first three tests call the ACP helpers directly; only the last builds a registry.
 */
class AcpRulesTest {
    @Test
    fun `a session info update is read into the compat type and maps to the title event`() {
        // The sessionUpdate field selects the update subtype, so readValue succeeds only if
        // acpObjectMapper knows session_info_update.
        val json = """{"sessionId":"s","update":{"sessionUpdate":"session_info_update","title":"Named"}}"""
        val notification = acpObjectMapper().readValue(json, AcpSchema.SessionNotification::class.java)
        assertEquals(BackendEvent.SessionInfoUpdate("Named"), mapUpdate(notification.update()))
    }

    @Test
    fun `mode and model states become the mode and model configs with their current values`() {
        // The first argument names the current mode; edit matches the second entry, whose name and
        // description form the expected ConfigValue.
        val modes = AcpSchema.SessionModeState("edit", listOf(AcpSchema.SessionMode("ask", "Ask", null), AcpSchema.SessionMode("edit", "Edit", "no asking")))
        // No model state is given, so MODE is the only key.
        val configs = toSessionConfigs(sessionConfigOptions(modes, null))
        assertEquals(setOf(SessionConfig.MODE), configs.keys)
        assertEquals(ConfigValue("edit", "Edit", "no asking"), configs.getValue(SessionConfig.MODE).current)
        // With neither state given, the result is an empty map.
        assertEquals(emptyMap<Any, Any>(), toSessionConfigs(sessionConfigOptions(null, null)))
    }

    @Test
    fun `a JSON-RPC error frame becomes a typed failure`() {
        // AcpError carries the JSON-RPC error: code -32002, message gone and a data map with a
        // details entry.
        val refused = Mono.error<String>(AcpError(AcpSchema.JSONRPCError(-32002, "gone", mapOf("details" to "session s"))))
        // The Mono fails at once, so the 1-second budget plays no part.
        val thrown = assertThrows(FailureException::class.java) { runBlocking { refused.awaitAcpResponse(AcpOperation.LoadSession, 1.seconds) } }
        // The expected message joins the frame's message and its details value with a colon and a
        // space.
        assertEquals(AcpFailures.ResourceNotFound("gone: session s"), thrown.failure)
    }

    @Test
    fun `an agent that cannot be started fails the session open`() {
        // Fields in order: id, no display name, a command path that does not exist, no arguments.
        val registry = registryOf(AgentConfigEntry("dead", null, "/nonexistent/neo-agent", emptyList()))
        // The start's own error, at once, not a timeout after the request budget.
        assertThrows(IOException::class.java) {
            runBlocking { registry.openSession("dead", EngineBackendHost(), BackendSessionRequest.New(Path.of("."))) }
        }
        // The registry is disposed after the failed open too.
        runBlocking { registry.dispose() }
    }
}
