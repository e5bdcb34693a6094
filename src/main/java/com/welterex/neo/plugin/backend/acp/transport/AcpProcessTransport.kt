package com.welterex.neo.plugin.backend.acp.transport

import com.agentclientprotocol.sdk.spec.AcpClientTransport

/**
 * An ACP transport that runs the agent as a subprocess.
 */
interface AcpProcessTransport : AcpClientTransport {
    /**
     * The subprocess, or null when there is none.
     */
    fun processHandle(): ProcessHandle?
}
