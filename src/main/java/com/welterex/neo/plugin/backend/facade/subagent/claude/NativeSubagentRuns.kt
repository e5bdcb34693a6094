/*
 * Folds Claude native subagent events into an immutable list of chat elements, finding each run by
 * a SubagentRunKey.Session built from an agent or task id. The guards launcherOf, nestingTarget
 * and taskNotice decide whether an event belongs to a session run. The matching fold then rewrites
 * that run through updateRunsSpanned. When that returns null, each fold falls back in its own way:
 * it fails, adds a background run, or keeps the stripped list. Every fold returns a new persistent
 * list.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.rebuiltRunTitle
import com.welterex.neo.plugin.backend.facade.subagent.subagentRuns
import com.welterex.neo.plugin.backend.facade.subagent.updateRunsSpanned
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementsReducer
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/** Reducer used to fold events into a run's nested elements. */
private val plain = ChatElementsReducer()

/**
 * Folds a launcher tool response into its session run; the run must already exist.
 */
internal fun foldLauncher(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    launcher: ClaudeLauncherToolResponse
): PersistentList<ChatElement> {
    // The key is built from the launcher's agent id, so agent "a1" only touches the run keyed
    // Session("a1"). Check with launcherOf first, because a null result throws
    // IllegalStateException through error.
    val key = SubagentRunKey.Session(launcher.agentId)
    // A null report keeps the run's existing content, while runsInBackground and agentId always
    // take the launcher's values.
    return updateRunsSpanned(
        elements, event,
        matches = { run -> run.key == key },
        transform = { run ->
            run.copy(
                content = launcher.report ?: run.content,
                runsInBackground = launcher.runsInBackground,
                agentId = launcher.agentId
            )
        }
    ) ?: error("native subagent launcher without its run: ${launcher.agentId}")
}

/**
 * Drops the TaskOutput tool call card and writes the report into its session run, adding a background run if
 * none exists yet.
 */
internal fun foldReportCard(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    toolCallId: String,
    report: ClaudeTaskOutputReport
): PersistentList<ChatElement> {
    val key = SubagentRunKey.Session(report.taskId)
    // indexOfLast gives -1 when no such card exists; if several cards share the id, only the
    // latest is removed.
    val at = elements.indexOfLast { it is ChatElement.ToolCall && it.toolCallId == toolCallId }
    val stripped = if (at >= 0) elements.removeAt(at) else elements
    // The report text becomes a single Text item that replaces the run's content rather than
    // appending to it.
    val content = listOf(ToolContent.Text(report.report))
    // An existing agentId is kept and only a missing one is filled from the task id. A null result
    // adds a new run whose range covers just this event, so sequence 42 gives 42..42.
    return updateRunsSpanned(
        stripped, event,
        matches = { run -> run.key == key },
        transform = { run -> run.copy(status = report.runState, content = content, agentId = run.agentId ?: report.taskId) }
    ) ?: stripped.add(ChatElement.SubagentRun(
        key, rebuiltRunTitle(report.taskId), report.runState,
        content, event.sequence..event.sequence,
        event.timestampMillis, null, true, report.taskId
    ))
}

/**
 * A task notification settles every run named by its task ids; if none matches, a background run is added for
 * the first task id.
 */
internal fun foldTaskNotification(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    notice: ClaudeTaskNotification
): PersistentList<ChatElement> {
    val state = notice.terminalState
    // The result text wins, and the summary is used only when result is null.
    val content = listOf(ToolContent.Text(notice.result ?: notice.summary))
    // Only Session keys can match, since any other key casts to null and null is never a task id.
    // The fallback's first() throws on an empty id list, which taskNotice rejects. With ids t1 and
    // t2 and no match, only a run for t1 is added.
    return updateRunsSpanned(
        elements, event,
        matches = { run -> (run.key as? SubagentRunKey.Session)?.value in notice.taskIds },
        transform = { run -> run.copy(status = state, content = content) }
    ) ?: notice.taskIds.first().let { taskId ->
        elements.add(ChatElement.SubagentRun(
            SubagentRunKey.Session(taskId), rebuiltRunTitle(taskId),
            state, content, event.sequence..event.sequence,
            event.timestampMillis, null, true, taskId
        ))
    }
}

/**
 * Nests a top-level tool call into its owning run: strips it from top level, adds it to the run's nested
 * list unless already there, and folds the event into that list.
 */
internal fun foldNestedTool(elements: PersistentList<ChatElement>, event: StoredEngineEvent, key: SubagentRunKey.Session, toolCallId: String): PersistentList<ChatElement> {
    val at = elements.indexOfLast { it is ChatElement.ToolCall && it.toolCallId == toolCallId }
    // getOrNull turns the -1 from a missing card into null, so nothing gets moved.
    val moved = (elements.getOrNull(at) as? ChatElement.ToolCall)
    val stripped = if (at >= 0) elements.removeAt(at) else elements
    // The card is added only if the run does not already nest a call with that id, so repeated
    // events don't duplicate it. The event is then folded into the nested list by plain. On a null
    // result, the card stays removed from the top level.
    return updateRunsSpanned(
        stripped, event,
        matches = { run -> run.key == key },
        transform = { run ->
            val nested = if (moved != null && run.nested.none { it is ChatElement.ToolCall && it.toolCallId == toolCallId }) run.nested.add(moved) else run.nested
            run.copy(nested = plain.fold(nested, event))
        }
    ) ?: stripped
}

/**
 * Returns the launcher only if its session run is already among the elements.
 */
internal fun launcherOf(elements: PersistentList<ChatElement>, launcher: ClaudeLauncherToolResponse?): ClaudeLauncherToolResponse? =
    launcher?.takeIf { l -> elements.any { it is ChatElement.SubagentRun && it.key == SubagentRunKey.Session(l.agentId) } }

/**
 * The run a tool call nests under: the task's own session run if present, otherwise the session run that
 * already nests that tool call.
 */
internal fun nestingTarget(elements: PersistentList<ChatElement>, toolCallId: String, taskId: String?): SubagentRunKey.Session? =
    taskId?.let { SubagentRunKey.Session(it) }?.takeIf { key -> elements.subagentRuns().any { it.key == key } }
        ?: elements.subagentRuns().firstOrNull { run -> run.nested.any { it is ChatElement.ToolCall && it.toolCallId == toolCallId } }?.key as? SubagentRunKey.Session

/** Keeps the notice if a session run matches its task ids, or if nothing else already owns it. */
internal fun taskNotice(elements: PersistentList<ChatElement>, notice: ClaudeTaskNotification): ClaudeTaskNotification? =
    notice.takeIf { it.taskIds.isNotEmpty() && (elements.subagentRuns().any { run -> (run.key as? SubagentRunKey.Session)?.value in it.taskIds } || !it.ownedBy(elements)) }

/** Whether a tool-call run already carries one of this notice's task ids, or the notice matches the elements. */
private fun ClaudeTaskNotification.ownedBy(elements: PersistentList<ChatElement>): Boolean =
    elements.subagentRuns().any { it.key is SubagentRunKey.ToolCall && it.agentId in taskIds } ||
        matchesAny(elements)
