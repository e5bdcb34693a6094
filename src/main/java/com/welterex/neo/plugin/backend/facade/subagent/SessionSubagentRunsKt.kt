/*
 * Builds and updates SubagentRun chat elements from backend sub-agent events. sessionRunFlow picks
 * the phase. runSpawned and replaceRun insert or refresh a run, either at top level or inside its
 * parent's nested list. stateChanged rewrites a run's state and content. foldInRun passes events
 * from a sub-agent session into that run's nested elements through a plain ChatElementsReducer.
 * Every function returns a new persistent list and leaves its input unchanged.
 */
@file:JvmName("SessionSubagentRunsKt")

package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.backend.facade.subagent.workflow.explyt.WorkflowMetaMapper
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementsReducer
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/** Default reducer used to fold events nested in a run. */
private val plain = ChatElementsReducer()

/**
 * Joined with a space before the key value in fallback titles.
 */
private const val REBUILT_RUN_TITLE_PREFIX = "Agent"

/**
 * Classifies a sub-agent event into its [SessionRunFlow] phase, or null when it is not part
 * of the run flow. A state change is claimed only when it is terminal and its run already
 * exists in [elements].
 */
fun sessionRunFlow(elements: PersistentList<ChatElement>, backendEvent: BackendEvent): SessionRunFlow? = when (backendEvent) {
    is BackendEvent.InSubagentSession -> SessionRunFlow.InRun(backendEvent.subagentSessionId, backendEvent.event)
    is BackendEvent.SubagentSpawned -> SessionRunFlow.Spawned(backendEvent)
    is BackendEvent.SubagentStateChanged -> backendEvent.takeIf {
        // A non-terminal change, or a terminal one whose key matches no run, yields null, so this
        // flow does not claim the event.
        it.state.isTerminal && elements.subagentRuns().any { run -> run.key == backendEvent.key }
    }?.let { SessionRunFlow.StateChanged(backendEvent) }
    else -> null
}

/**
 * A spawn with a parent is placed in the `nested` elements of that parent run. Without a
 * parent, or when the parent run is not found, the run is placed at top level.
 */
internal fun runSpawned(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    spawned: BackendEvent.SubagentSpawned,
): PersistentList<ChatElement> = spawned.parent
    ?.let { parent ->
        updateRunsSpanned(
            elements,
            event,
            { it.key == parent },
            { run -> run.copy(nested = replaceRun(run.nested, event, spawned)) },
        )
    }
    ?: replaceRun(elements, event, spawned)

/**
 * Adds the run for [spawned], or replaces the last earlier run with the same key, keeping
 * that run's start time, background flag, agent id, prompt, nested elements and stage.
 */
private fun replaceRun(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    spawned: BackendEvent.SubagentSpawned,
): PersistentList<ChatElement> {
    // indexOfLast returns -1 when no run has this key. getOrNull(-1) then gives null, so existing
    // is null and the new run is appended.
    val existingIdx = elements.indexOfLast { it is ChatElement.SubagentRun && it.key == spawned.key }
    val existing = elements.getOrNull(existingIdx) as? ChatElement.SubagentRun
    // The rebuilt run always starts RUNNING with the task text as its content, even if the earlier
    // run had another state. Its sequenceRange covers only this event, for example 7..7 for sequence 7.
    val run = ChatElement.SubagentRun(
        key = spawned.key,
        title = spawnedRunTitle(spawned),
        status = SubagentRunState.RUNNING,
        content = listOf(ToolContent.Text(spawned.task)),
        sequenceRange = event.sequence..event.sequence,
        timestampMillis = event.timestampMillis,
        startedAtMillis = existing?.startedAtMillis ?: event.timestampMillis,
        runsInBackground = existing?.runsInBackground ?: true,
        agentId = existing?.agentId,
        // Keep an earlier non-blank prompt; otherwise the task is the prompt.
        prompt = existing?.prompt?.takeIf { it.isNotBlank() } ?: spawned.task,
        nested = existing?.nested ?: persistentListOf(),
        canCancel = spawned.canCancel,
        // Stage from the spawn's meta, else the earlier run's stage.
        workflowStage = WorkflowMetaMapper.stage(spawned.meta) ?: existing?.workflowStage,
    )
    // Replacing in place keeps the run at its position in the list, while a first spawn goes to
    // the end.
    return if (existingIdx >= 0) elements.set(existingIdx, run) else elements.add(run)
}

/**
 * Replaces the run's `status`, and its `content` when the change carries a `summary`; the
 * summary is kept verbatim as a [ToolContent.Text]. Fails when the run is missing.
 */
internal fun stateChanged(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    change: BackendEvent.SubagentStateChanged,
): PersistentList<ChatElement> = updateRunsSpanned(
    elements,
    event,
    { it.key == change.key },
    { run ->
        run.copy(
            status = change.state,
            content = change.summary?.let { listOf(ToolContent.Text(it)) } ?: run.content,
        )
    },
) ?: error("native subagent state change without its run: ${change.key}")

/**
 * Folds [inner] into the nested elements of the run keyed by [subagentSessionId]. Without
 * such a run, [inner] is folded at top level.
 */
internal fun foldInRun(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    subagentSessionId: String,
    inner: BackendEvent,
): PersistentList<ChatElement> {
    // The target run is the one whose key equals a Session key built from this id.
    val parentKey = SubagentRunKey.Session(subagentSessionId)
    // Rewraps inner as a FromBackend event with the outer event's sequence and timestamp, so the
    // plain reducer folds it like any top-level backend event.
    val taggedInner = StoredEngineEvent(event.sequence, event.timestampMillis, EngineEvent.FromBackend(inner))
    // A null result from updateRunsSpanned counts as no matching run, and the event is then folded
    // into the top-level elements.
    return updateRunsSpanned(
        elements,
        event,
        { it.key == parentKey },
        { run -> run.copy(nested = plain.fold(run.nested, taggedInner)) },
    ) ?: plain.fold(elements, taggedInner)
}

/**
 * The run title: `name` when not blank, else the task's first non-blank line, else
 * [rebuiltRunTitle].
 */
private fun spawnedRunTitle(spawned: BackendEvent.SubagentSpawned): String {
    // For example, a blank name and the task "\n  Fix build \nmore" give "Fix build", which is the
    // first non-blank line, trimmed.
    val title = spawned.name.ifBlank {
        spawned.task.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
    }
    // When both name and task are blank and the key value is t1, the title becomes "Agent t1".
    return title.ifBlank { rebuiltRunTitle(spawned.key.value) }
}

/** Fallback title for a [ChatElement.SubagentRun] without a name: `"Agent <taskId>"`. */
internal fun rebuiltRunTitle(taskId: String): String = "$REBUILT_RUN_TITLE_PREFIX $taskId"
