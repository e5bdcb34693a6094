/*
 * Folds engine events into the reduced chat tree by rewriting subagent runs, which can nest inside
 * one another. updateSubagentRuns walks the list recursively and applies the caller's transform to
 * each matching run. A run that does not match but has changed children is widened to cover its
 * newest child. updateRunsSpanned adds a re-span up to the current event on top of each transform.
 * Returning null for "nothing changed" lets callers keep the original list instance.
 */
package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList

/**
 * Only tool-call start, tool-call update and assistant chunks carry meta; any other event, or a
 * null meta, gives an empty map.
 */
internal fun backendEventMeta(event: BackendEvent): Map<String, Any?> = when (event) {
    is BackendEvent.ToolCallStarted -> event.meta
    is BackendEvent.ToolCallUpdated -> event.meta
    is BackendEvent.AssistantMessageChunk -> event.meta
    else -> null
}.orEmpty()

/** All subagent runs in the reduced chat, nested ones included. */
internal fun PersistentList<ChatElement>.subagentRuns(): Sequence<ChatElement.SubagentRun> =
    asSequence().flatMap { element ->
        when (element) {
            is ChatElement.SubagentRun -> sequenceOf(element) + element.nested.subagentRuns()
            else -> emptySequence()
        }
    }

/**
 * [elements] with every run matching [matches], at any nesting depth, put through [transform];
 * null if no run matched. Each transformed run is re-spanned from its own first sequence up to
 * [event] and takes the event's timestamp.
 */
internal fun updateRunsSpanned(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    matches: (ChatElement.SubagentRun) -> Boolean,
    transform: (ChatElement.SubagentRun) -> ChatElement.SubagentRun,
): PersistentList<ChatElement>? = updateSubagentRuns(elements, matches) { run ->
    transform(run).copy(
        sequenceRange = run.sequenceRange.first..event.sequence,
        timestampMillis = event.timestampMillis,
    )
}

/**
 * [elements] with every subagent run matching [matches] — at any nesting depth — put through
 * [transform], innermost children included. Containers are re-spanned over their changed
 * children unless they match themselves.
 *
 * Returns null when nothing changed below [elements].
 */
internal fun updateSubagentRuns(
    elements: PersistentList<ChatElement>,
    matches: (ChatElement.SubagentRun) -> Boolean,
    transform: (ChatElement.SubagentRun) -> ChatElement.SubagentRun,
): PersistentList<ChatElement>? {
    // Stays null until the first change; the first set copies the original list and later sets
    // build on that copy.
    var updated: PersistentList<ChatElement>? = null
    for ((index, element) in elements.withIndex()) {
        val run = element as? ChatElement.SubagentRun ?: continue
        val next = if (matches(run)) {
            // A matched run is transformed whole and its nested list is not searched for further
            // matches; only the unsuccessful-end rule may touch its children.
            withToolsFailedOnUnsuccessfulEnd(transform(run), run)
        } else {
            val nested = updateSubagentRuns(run.nested, matches, transform) ?: continue
            // The child with the greatest last sequence, ties broken by later timestamp, sets how
            // far the container stretches: a run spanning 3..10 whose child now ends at 15 becomes
            // 3..15, and a span never shrinks.
            val latest = nested.maxWithOrNull(
                compareBy<ChatElement> { it.sequenceRange.last }.thenBy { it.timestampMillis },
            ) ?: continue
            run.copy(
                nested = nested,
                sequenceRange = run.sequenceRange.first..maxOf(run.sequenceRange.last, latest.sequenceRange.last),
                timestampMillis = maxOf(run.timestampMillis, latest.timestampMillis),
            )
        }
        updated = (updated ?: elements).set(index, next)
    }
    return updated
}

/**
 * When a run first reaches a terminal state other than [SubagentRunState.COMPLETED], its
 * unfinished tool calls are marked failed. Any other change leaves the run's children as they are.
 */
private fun withToolsFailedOnUnsuccessfulEnd(
    target: ChatElement.SubagentRun,
    before: ChatElement.SubagentRun,
): ChatElement.SubagentRun = when {
    // A run that was already terminal keeps its children as they are, so setting a terminal status
    // again does not fail its tools again.
    before.status?.isTerminal == true -> target
    target.status?.isTerminal != true -> target
    target.status == SubagentRunState.COMPLETED -> target
    else -> target.copy(nested = target.nested.map(::failedIfUnfinished).toPersistentList())
}

/**
 * Only direct children are inspected; tool calls inside deeper nested runs are left unchanged.
 */
private fun failedIfUnfinished(element: ChatElement): ChatElement =
    if (element is ChatElement.ToolCall &&
        element.status != ToolCallStatus.COMPLETED &&
        element.status != ToolCallStatus.FAILED
    ) {
        element.copy(status = ToolCallStatus.FAILED)
    } else {
        element
    }
