/*
 * The SDK's stdio transport, with a handle on the agent subprocess it starts.
 */
package com.welterex.neo.plugin.backend.acp.transport

import com.agentclientprotocol.sdk.client.transport.AgentParameters
import com.agentclientprotocol.sdk.client.transport.StdioAcpClientTransport
import com.agentclientprotocol.sdk.json.AcpJsonMapper

/** Runs the agent described by [parameters] as a subprocess speaking ACP over its stdin and stdout. */
internal class NeoStdioAcpClientTransport(
    parameters: AgentParameters,
    jsonMapper: AcpJsonMapper,
) : StdioAcpClientTransport(parameters, jsonMapper), AcpProcessTransport {

    /** The started subprocess: the SDK keeps it in a private field. */
    override fun processHandle(): ProcessHandle? = (processField.get(this) as Process?)?.toHandle()

    private companion object {
        val processField = StdioAcpClientTransport::class.java.getDeclaredField("process").apply { isAccessible = true }
    }
}
