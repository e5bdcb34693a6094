/*
 * Helpers that end or reset the three kinds of long-running chat elements. Subagent runs go
 * through updateSubagentRuns, so nested runs at any depth are reached and their parents are
 * re-spanned. Async tasks and workflow runs are rewritten only at the top level of the list.
 * Terminating sets DISCONNECTED and stretches the element's sequence range to the terminating
 * event; forgetting nulls startedAtMillis. Each helper returns the receiver itself when nothing
 * qualifies.
 */
@file:JvmName("SubagentRunTransformChatKt")

package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/**
 * A run with null status counts as open, and because a matched run is not descended into, nested
 * runs under an open run are not disconnected individually by this pass.
 */
internal fun PersistentList<ChatElement>.terminateOpenSubagentRuns(
    event: StoredEngineEvent,
): PersistentList<ChatElement> = updateSubagentRuns(
    elements = this,
    matches = { !(it.status?.isTerminal ?: false) },
    transform = { run ->
        run.copy(
            status = SubagentRunState.DISCONNECTED,
            sequenceRange = run.sequenceRange.first..event.sequence,
            timestampMillis = event.timestampMillis,
        )
    },
) ?: this

/** A session ending disconnects every async task that is not yet terminal. */
internal fun PersistentList<ChatElement>.terminateOpenAsyncTasks(
    event: StoredEngineEvent,
): PersistentList<ChatElement> {
    // The pre-scan returns the same instance when no task is open and skips a builder copy; its
    // condition mirrors the one inside replaceAll.
    if (asSequence().none { it is ChatElement.AsyncTask && !(it.status?.isTerminal ?: false) }) return this
    val builder = builder()
    builder.replaceAll {
        if (it is ChatElement.AsyncTask && !(it.status?.isTerminal ?: false)) {
            // For example, a task spanning 4..9 and ended by event sequence 20 becomes 4..20 and
            // takes the event's timestamp.
            it.copy(
                status = SubagentRunState.DISCONNECTED,
                sequenceRange = it.sequenceRange.first..event.sequence,
                timestampMillis = event.timestampMillis,
            )
        } else {
            it
        }
    }
    return builder.build()
}

/** Clears the start time of every async task — see [forgetReplayedRunStarts]. */
internal fun PersistentList<ChatElement>.forgetReplayedAsyncTaskStarts(): PersistentList<ChatElement> {
    // Only the check looks at startedAtMillis; the rewrite then nulls every async task, which
    // leaves tasks that were already null equal to before.
    if (asSequence().none { it is ChatElement.AsyncTask && it.startedAtMillis != null }) return this
    val builder = builder()
    builder.replaceAll {
        if (it is ChatElement.AsyncTask) it.copy(startedAtMillis = null) else it
    }
    return builder.build()
}

/** A session ending abandons a workflow run exactly as it abandons an ordinary subagent run. */
internal fun PersistentList<ChatElement>.terminateOpenWorkflowRuns(
    event: StoredEngineEvent,
): PersistentList<ChatElement> {
    // A workflow's state is read from its snapshot, and unlike the run and task status it is used
    // without a null check.
    if (asSequence().none { it is ChatElement.WorkflowRun && !it.snapshot.state.isTerminal }) return this
    val builder = builder()
    builder.replaceAll {
        if (it is ChatElement.WorkflowRun && !it.snapshot.state.isTerminal) {
            it.copy(
                snapshot = it.snapshot.copy(state = SubagentRunState.DISCONNECTED),
                sequenceRange = it.sequenceRange.first..event.sequence,
                timestampMillis = event.timestampMillis,
            )
        } else {
            it
        }
    }
    return builder.build()
}

/** Clears the start time of every workflow run — see [forgetReplayedRunStarts]. */
internal fun PersistentList<ChatElement>.forgetReplayedWorkflowStarts(): PersistentList<ChatElement> {
    if (asSequence().none { it is ChatElement.WorkflowRun && it.startedAtMillis != null }) return this
    val builder = builder()
    builder.replaceAll {
        if (it is ChatElement.WorkflowRun) it.copy(startedAtMillis = null) else it
    }
    return builder.build()
}

/**
 * Clears the start time of every subagent run that has one, at any nesting depth; the runs
 * themselves are kept.
 */
internal fun PersistentList<ChatElement>.forgetReplayedRunStarts(): PersistentList<ChatElement> =
    updateSubagentRuns(
        elements = this,
        matches = { it.startedAtMillis != null },
        transform = { it.copy(startedAtMillis = null) },
    ) ?: this
