/*
 * Ties a stage string to a run and workflow; phase may be null.
 */
package com.welterex.neo.plugin.engine.api.model

data class WorkflowStage(
    val runId: String,
    val workflowName: String,
    val phase: String?,
    val stage: String,
)
