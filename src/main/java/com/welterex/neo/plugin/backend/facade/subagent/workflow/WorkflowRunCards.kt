/*
 * Intercepts backend tool-call start and update events, decodes a workflow-run snapshot from their
 * metadata, and folds it into the chat element list. claim only decides whether an event applies;
 * the returned Claim defers the fold. The fold looks for an existing card with the same key,
 * carries over that card's start time and first sequence, and then either replaces the card or
 * appends a new one.
 */
package com.welterex.neo.plugin.backend.facade.subagent.workflow

import com.welterex.neo.plugin.backend.facade.subagent.workflow.explyt.WorkflowMetaMapper
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.WorkflowRunKey
import com.welterex.neo.plugin.engine.api.model.WorkflowRunSnapshot
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementIntercept
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/**
 * Folds each `workflow:` tool-call start/update carrying a workflow-run snapshot into ONE
 * [ChatElement.WorkflowRun] card, de-duplicated by [WorkflowRunKey]. A repeat replaces
 * the existing card in place; otherwise a new card is appended.
 */
object WorkflowRunCards : ChatElementIntercept {

    override fun claim(elements: PersistentList<ChatElement>, event: StoredEngineEvent): ChatElementIntercept.Claim? {
        val ev = event.event as? EngineEvent.FromBackend
        val snapshot = when (val e = ev?.event) {
            is BackendEvent.ToolCallStarted -> WorkflowMetaMapper.snapshot(e.toolCallId.value, e.meta)
            is BackendEvent.ToolCallUpdated -> WorkflowMetaMapper.snapshot(e.toolCallId.value, e.meta)
            else -> null
        } ?: return null
        // The lambda captures this elements list, so the fold works on the list as it was at claim
        // time.
        return ChatElementIntercept.Claim { foldWorkflowRun(elements, event, snapshot) }
    }
}

private fun foldWorkflowRun(
    elements: PersistentList<ChatElement>,
    event: StoredEngineEvent,
    snapshot: WorkflowRunSnapshot,
): PersistentList<ChatElement> {
    // indexOfLast returns -1 when no card has this key, which makes previous null and leads to an
    // append.
    val index = elements.indexOfLast {
        it is ChatElement.WorkflowRun && it.snapshot.key == snapshot.key
    }
    val previous = elements.getOrNull(index) as? ChatElement.WorkflowRun

    // Keep the card's recorded start time; without one, start the timer only while running.
    val startedAt = previous?.startedAtMillis
        ?: event.timestampMillis.takeIf { snapshot.state == SubagentRunState.RUNNING }

    // Keep the card's first sequence; widen the upper bound to this event.
    val anchored = previous?.sequenceRange?.first ?: event.sequence
    val card = ChatElement.WorkflowRun(
        snapshot = snapshot,
        startedAtMillis = startedAt,
        sequenceRange = LongRange(anchored, event.sequence),
        event.timestampMillis,
    )
    return if (index >= 0) elements.set(index, card) else elements.add(card)
}
