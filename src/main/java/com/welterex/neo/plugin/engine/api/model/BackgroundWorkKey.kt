/*
 * Keys background work by kind, so subagent, workflow and async-task items with equal inner values
 * stay distinct.
 */
package com.welterex.neo.plugin.engine.api.model

/**
 * Key identifying a background work item.
 *
 * - [Subagent] → [SubagentRunKey]
 * - [Workflow] → [WorkflowRunKey]
 * - [AsyncTask] → a task id string
 */
public sealed interface BackgroundWorkKey {
    public data class Subagent(val key: SubagentRunKey) : BackgroundWorkKey
    /**
     * Task ids are plain strings with no validation here.
     */
    public data class AsyncTask(val taskId: String) : BackgroundWorkKey
    public data class Workflow(val key: WorkflowRunKey) : BackgroundWorkKey
}
