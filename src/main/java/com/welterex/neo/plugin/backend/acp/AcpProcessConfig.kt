/*
 * Carries what it takes to start an ACP agent child process and how long to wait on it.
 * toAgentParameters turns the launch settings into SDK parameters, while the timeouts, token
 * provider and ports stay on this object and are not passed to that builder.
 */
package com.welterex.neo.plugin.backend.acp

import com.welterex.neo.account.AccountTokensProvider
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.agentclientprotocol.sdk.client.transport.AgentParameters
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * Configuration for launching an ACP agent subprocess: the binary, its arguments and the working
 * environment.
 *
 * [requestTimeout] is the default budget for requests awaited against the child.
 */
data class AcpProcessConfig(
    val command: String,
    val arguments: List<String> = emptyList(),
    val environment: Map<String, String> = emptyMap(),
    val requestTimeout: Duration = DEFAULT_REQUEST_TIMEOUT,
    /**
     * Budget for the opening handshake. Defaults to [requestTimeout].
     */
    val handshakeTimeout: Duration = requestTimeout,
    /**
     * Optional source of credentials for the agent. Null means no credentials are supplied.
     */
    val accountTokenProvider: AccountTokensProvider? = null,
    /**
     * Budget for an interactive [accountTokenProvider] sign-in. Defaults to [requestTimeout].
     */
    val accountSignInTimeout: Duration = requestTimeout,
    /**
     * The per-client port bundle threaded into the SDK transport; optional.
     */
    val ports: BackendPorts? = null,
) {
    /**
     * Only command, arguments and environment reach the SDK parameters; timeouts, credentials and
     * ports must be applied elsewhere.
     */
    fun toAgentParameters(): AgentParameters =
        AgentParameters.builder(command)
            .args(arguments)
            .env(environment)
            .build()

    companion object {
        // Defaults are evaluated in declaration order, so handshakeTimeout and
        // accountSignInTimeout copy requestTimeout unless set; overriding only requestTimeout
        // therefore changes all three budgets.
        val DEFAULT_REQUEST_TIMEOUT: Duration = 1.days
    }
}
