/*
 * Looks up the agent's stop port, sends its extension request and waits for the reply within
 * requestTimeout. A refusing reply becomes a FailureException whose message names the workflow.
 */
package com.welterex.neo.plugin.backend.acp.workflow

import com.welterex.neo.plugin.backend.acp.compat.sendExtRequest
import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.acp.AcpOperation
import com.welterex.neo.plugin.backend.acp.awaitAcpResponse
import com.welterex.neo.plugin.backend.facade.WorkflowStopOutcome
import com.welterex.neo.plugin.backend.facade.WorkflowStopPort
import com.agentclientprotocol.sdk.client.AcpAsyncClient
import kotlin.time.Duration

/**
 * Stops a workflow the agent started, through the agent's own stop extension request.
 */
class WorkflowControlClient(
    private val client: AcpAsyncClient,
    private val requestTimeout: Duration,
    private val port: WorkflowStopPort?,
) {
    /**
     * Sends the stop request for workflow [key] on session [sessionId].
     *
     * @throws FailureException with [AcpFailures.WorkflowStopRefused] when the agent has no stop
     *   port or declines, so a stop that did nothing cannot read as one that worked.
     */
    suspend fun stop(sessionId: String, key: String) {
        // Without a port, no request is sent and the failure is raised at once.
        val agreed = port
            ?: throw FailureException(AcpFailures.WorkflowStopRefused("Workflow $key cannot be stopped by this agent"))
        // The method name and parameters both come from the port.
        val result = client.sendExtRequest(agreed.method, agreed.parameters(sessionId, key))
        val answer = result.awaitAcpResponse(AcpOperation.StopWorkflow, requestTimeout)
        // A reply that is not a map reaches parse as null.
        @Suppress("UNCHECKED_CAST")
        val outcome = agreed.parse(answer as? Map<String, Any?>)
        // Only a Refused outcome fails, and any other outcome returns normally.
        if (outcome is WorkflowStopOutcome.Refused) {
            throw FailureException(AcpFailures.WorkflowStopRefused(outcome.describe(key)))
        }
    }
}

/**
 * Failed with reason "busy" for key w1 gives "Workflow w1 could not be stopped: busy". A null
 * reason drops the colon part.
 */
private fun WorkflowStopOutcome.Refused.describe(key: String): String = when (this) {
    WorkflowStopOutcome.NotRunning -> "Workflow $key has already ended"
    WorkflowStopOutcome.NotFound -> "Workflow $key was not found"
    is WorkflowStopOutcome.Failed -> "Workflow $key could not be stopped" + (reason?.let { ": $it" } ?: "")
}
