/*
 * Gathers one run's key, state, source, arguments, phases, counters and nullable outcome into a
 * single immutable value.
 */
package com.welterex.neo.plugin.engine.api.model

data class WorkflowRunSnapshot(
    val key: WorkflowRunKey,
    val runId: String,
    val name: String,
    val state: SubagentRunState,
    val source: WorkflowRunSource,
    val args: String,
    val phases: List<WorkflowPhase>,
    val counters: WorkflowRunCounters,
    val outcome: WorkflowRunOutcome?,
    val canStop: Boolean,
)
