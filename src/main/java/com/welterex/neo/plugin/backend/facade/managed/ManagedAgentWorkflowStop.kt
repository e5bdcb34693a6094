/*
 * Describes the managed agent's workflow-stop request: its method name, the parameters sent for a
 * session and run key, and how the reply maps to a WorkflowStopOutcome.
 */
package com.welterex.neo.plugin.backend.facade.managed

import com.welterex.neo.plugin.backend.facade.WorkflowStopOutcome
import com.welterex.neo.plugin.backend.facade.WorkflowStopPort

/** Managed-agent workflow-stop extension method. */
object ManagedAgentWorkflowStop : WorkflowStopPort {
    override val method = "_explyt/workflow/stop"

    override fun parameters(sessionId: String, runKey: String): Map<String, Any?> =
        mapOf("sessionId" to sessionId, "runKey" to runKey)

    /**
     * Three outcome strings map to fixed results. Anything else, including a null answer or a
     * missing outcome, becomes Failed with the reason if it is a string. For example, {outcome:
     * "error", reason: "busy"} gives Failed("busy"), and null gives Failed(null).
     */
    override fun parse(answer: Map<*, *>?): WorkflowStopOutcome =
        when (answer?.get(OUTCOME)) {
            "stopped" -> WorkflowStopOutcome.Stopped
            "not_running" -> WorkflowStopOutcome.NotRunning
            "not_found" -> WorkflowStopOutcome.NotFound
            else -> WorkflowStopOutcome.Failed(answer?.get(REASON) as? String)
        }

    private const val OUTCOME = "outcome"
    private const val REASON = "reason"
    private const val STOPPED = "stopped"
    private const val NOT_RUNNING = "not_running"
    private const val NOT_FOUND = "not_found"
}
