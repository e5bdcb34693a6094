/*
 * Turns two kinds of chat element, workflow runs and async tasks, into the same
 * WorkflowRunUiState. An end time is shown only once the state is terminal. A stop action is
 * offered only while the element allows stopping and has not finished. isWorkflow tells whether an
 * async task's type parses as a workflow.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.state.BackgroundTaskType
import com.welterex.neo.frontend.chat.presentation.state.WorkflowRunUiState
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.core.ChatElement

/**
 * Maps workflow projections into the compact [WorkflowRunUiState].
 */
internal fun workflowRunUiState(run: ChatElement.WorkflowRun): WorkflowRunUiState = WorkflowRunUiState(
    runId = run.id,
    title = run.snapshot.name,
    status = run.snapshot.state,
    startedAtMillis = run.startedAtMillis,
    finishedAtMillis = run.timestampMillis.takeIf { run.snapshot.state.isTerminal },
    stop = run.stopAction(),
)

/**
 * The defaulted state drives the end time. A task with no status therefore never gets an end time.
 */
internal fun workflowRunUiState(task: ChatElement.AsyncTask): WorkflowRunUiState {
    // A task without a reported status is treated as still running.
    val state = task.status ?: SubagentRunState.RUNNING
    return WorkflowRunUiState(
        runId = task.taskId,
        title = task.title,
        status = state,
        startedAtMillis = task.startedAtMillis,
        finishedAtMillis = task.timestampMillis.takeIf { state.isTerminal },
        stop = task.workflowStopAction(),
    )
}

/**
 * The stop request carries snapshot.key rather than the run id. It is withheld once the snapshot
 * state is terminal, even if canStop is still set.
 */
internal fun ChatElement.WorkflowRun.stopAction(): ChatAction? =
    ChatAction.StopWorkflow(snapshot.key).takeIf { snapshot.canStop && !snapshot.state.isTerminal }

internal fun ChatElement.AsyncTask.isWorkflow(): Boolean =
    BackgroundTaskType.parse(taskType) == BackgroundTaskType.WORKFLOW

/**
 * A null status counts as not terminal, which matches the RUNNING default above. For example,
 * canStop true with a null status yields StopAsyncTask(taskId).
 */
internal fun ChatElement.AsyncTask.workflowStopAction(): ChatAction? =
    ChatAction.StopAsyncTask(taskId).takeIf { canStop && status?.isTerminal != true }
