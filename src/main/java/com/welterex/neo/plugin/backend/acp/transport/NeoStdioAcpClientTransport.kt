/*
 * The SDK's stdio transport, with a handle on the agent subprocess it starts.
 */
package com.welterex.neo.plugin.backend.acp.transport

import com.agentclientprotocol.sdk.client.transport.AgentParameters
import com.agentclientprotocol.sdk.client.transport.StdioAcpClientTransport
import com.agentclientprotocol.sdk.json.AcpJsonMapper
import com.agentclientprotocol.sdk.spec.AcpSchema
import java.util.function.Function
import reactor.core.publisher.Mono

/** Runs the agent described by [parameters] as a subprocess speaking ACP over its stdin and stdout. */
internal class NeoStdioAcpClientTransport(
    parameters: AgentParameters,
    jsonMapper: AcpJsonMapper,
) : StdioAcpClientTransport(parameters, jsonMapper), AcpProcessTransport {

    /**
     * Starts the agent before returning, so that a process that cannot be started fails the
     * connection at once, as an [IllegalStateException] carrying the cause, instead of leaving every
     * request to wait for its timeout (the SDK's client drops a failed start).
     */
    override fun connect(handler: Function<Mono<AcpSchema.JSONRPCMessage>, Mono<AcpSchema.JSONRPCMessage>>): Mono<Void> {
        try {
            super.connect(handler).block()
        } catch (failed: RuntimeException) {
            throw IllegalStateException("The agent process could not be started", failed.cause ?: failed)
        }
        return Mono.empty()
    }

    /** The started subprocess: the SDK keeps it in a private field. */
    override fun processHandle(): ProcessHandle? = (processField.get(this) as Process?)?.toHandle()

    private companion object {
        val processField = StdioAcpClientTransport::class.java.getDeclaredField("process").apply { isAccessible = true }
    }
}
