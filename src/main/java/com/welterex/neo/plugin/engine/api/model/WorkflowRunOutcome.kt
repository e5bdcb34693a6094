/*
 * Models a run's outcome as either result text or a reason text.
 */
package com.welterex.neo.plugin.engine.api.model

sealed interface WorkflowRunOutcome {
    /**
     * Format falls back to TEXT when callers omit it.
     */
    data class Result(
        val text: String,
        val truncatedToFile: String?,
        val format: WorkflowResultFormat = WorkflowResultFormat.TEXT,
    ) : WorkflowRunOutcome

    data class Reason(val text: String) : WorkflowRunOutcome
}
