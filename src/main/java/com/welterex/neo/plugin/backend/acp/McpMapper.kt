package com.welterex.neo.plugin.backend.acp

import com.welterex.neo.plugin.engine.api.host.McpServerConfig
import com.agentclientprotocol.sdk.spec.AcpSchema

/** Maps the neutral [McpServerConfig] onto the ACP session schema value. */
internal fun McpServerConfig.toAcpMcpServer(): AcpSchema.McpServer = when (this) {
    is McpServerConfig.Stdio ->
        AcpSchema.McpServerStdio(
            name,
            command,
            args,
            environment.map { (name, value) -> AcpSchema.EnvVariable(name, value) },
        )
    is McpServerConfig.Http ->
        AcpSchema.McpServerHttp(
            name,
            url,
            headers.map { (name, value) -> AcpSchema.HttpHeader(name, value) },
        )
}
