/*
 * Folds an ordered event stream into a persistent list of chat elements, one event at a time, with
 * no state beyond the list passed in. For each event the first intercept that claims it builds the
 * result, or the default derivation runs, and the transforms then rewrite that result in order.
 * The default derivation first closes a trailing open thought bubble when the event is observable,
 * then dispatches by event type. User prompts append. Cancels settle running tool calls and
 * foreground subagents. Backend chunks merge into an existing bubble or append a new one. Tool
 * starts and updates find their element by id, and edit boundaries truncate. Results depend on
 * event order, because merging looks at the trailing element, at sequence adjacency and at the
 * nearest matching bubble.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.AssistantSegment
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

/**
 * Pure algorithm deriving [ChatElement]s from the order-sensitive [StoredEngineEvent] stream.
 *
 * Single responsibility: the fold only. It dispatches optional [ChatElementIntercept]s before and
 * [ChatElementTransform]s after the default state derivation — no lifecycle, only
 * `(elements, event) -> elements`.
 */
class ChatElementsReducer(
    private val elementIntercepts: List<ChatElementIntercept> = emptyList(),
    private val elementTransforms: List<ChatElementTransform> = emptyList(),
) : Reducer<PersistentList<ChatElement>> {

    /**
     * The fold starts from an empty list; every element comes from a later fold.
     */
    override val initialState: PersistentList<ChatElement> = persistentListOf()

    /** Folds [event] into [elements]; an intercept may claim it to fold itself, or the default derivation runs. */
    override fun fold(state: PersistentList<ChatElement>, event: StoredEngineEvent): PersistentList<ChatElement> {
        /** Chain-of-responsibility: the first intercept that claims the event produces the folded elements. */
        val produced = elementIntercepts.firstNotNullOfOrNull { it.claim(state, event) }?.fold()
            ?: foldEngineEvent(state, event)
        // Transforms receive the produced list, whether an intercept or the default derivation
        // built it, and each one gets the previous transform's output; with no transforms the
        // produced list is returned as is.
        return elementTransforms.fold(produced) { elements, interceptor ->
            interceptor.transform(elements, event)
        }
    }

    /**
     * Runs only when no intercept claimed the event. The thinking close happens before dispatch so
     * that, for example, assistant text following a thought leaves the bubble closed and the text
     * bubble is appended after it.
     */
    private fun foldEngineEvent(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement> {
        /**
         * A thinking run is closed at the first observable event that follows it in the stream:
         * the user echoing a prompt, assistant text, a tool call, or the turn finishing. A thought
         * chunk itself must not close it, so consecutive chunks keep folding into the one bubble.
         */
        val streamed = if (event.event.closesThinking()) elements.closeThinking() else elements
        // Engine events without a branch here, and boundaries whose reason is not an edit, return
        // the list as it stood after the thinking close.
        return when (val engineEvent = event.event) {
            is EngineEvent.UserMessageAdded -> streamed.add(
                ChatElement.UserMessage(
                    segments = engineEvent.prompt.segments,
                    sequenceRange = event.singleRange(),
                    timestampMillis = event.timestampMillis,
                )
            )

            is EngineEvent.CancelRequested -> streamed.cancelToolCalls(event)

            is EngineEvent.FromBackend -> streamed.foldBackendEvent(event, engineEvent.event)

            is EngineEvent.ContextBoundary -> when (val reason = engineEvent.reason) {
                /** An edit drops the elements that folded from the superseded history. */
                is ContextBoundaryReason.Edit -> streamed
                    .truncatedFrom(reason.truncateFromSequence)
                    .toPersistentList()

                else -> streamed
            }

            else -> streamed
        }
    }

    /**
     * Whether the inner backend event ends the open thought bubble — the first observable event
     * after a thinking run — recursing through the nested union rather than pattern-matching the
     * double-wrapped [EngineEvent.FromBackend].
     */
    private fun EngineEvent.closesThinking(): Boolean = when (this) {
        is EngineEvent.UserMessageAdded -> true
        is EngineEvent.FromBackend -> event.closesThinking()
        else -> false
    }

    /**
     * Thought chunks, tool updates and every other backend event return false, so an open bubble
     * stays open across them.
     */
    private fun BackendEvent.closesThinking(): Boolean = when (this) {
        is BackendEvent.UserMessageChunk -> true
        is BackendEvent.AssistantMessageChunk -> true
        is BackendEvent.ToolCallStarted -> true
        is BackendEvent.TurnFinished -> true
        else -> false
    }

    /**
     * Backend events without a branch here leave the list unchanged.
     */
    private fun PersistentList<ChatElement>.foldBackendEvent(
        event: StoredEngineEvent,
        backendEvent: BackendEvent,
    ): PersistentList<ChatElement> = when (backendEvent) {
        is BackendEvent.UserMessageChunk -> foldUserChunk(event, backendEvent)
        is BackendEvent.AssistantMessageChunk -> foldAssistantChunk(event, backendEvent)
        is BackendEvent.AssistantThoughtChunk -> foldThoughtChunk(event, backendEvent)
        is BackendEvent.ToolCallStarted -> foldToolStarted(event, backendEvent)
        is BackendEvent.ToolCallUpdated -> foldToolUpdated(event, backendEvent)
        else -> this
    }

    /**
     * Example: thought chunks at sequences 5 and 6 become one Thinking element with range 5..6 and
     * their texts concatenated; a thought at 8 after an assistant chunk at 7 opens a second
     * bubble.
     */
    private fun PersistentList<ChatElement>.foldThoughtChunk(
        event: StoredEngineEvent,
        chunk: BackendEvent.AssistantThoughtChunk,
    ): PersistentList<ChatElement> {
        // Only the trailing element is inspected, so an open bubble earlier in the list is never
        // extended.
        val last = lastOrNull()
        /**
         * Consecutive open thought chunks fold into the one bubble. A bubble another event closed
         * — assistant text, a tool call, the user, or the turn finishing — is never reopened: a
         * later thought is a new run and opens its own bubble.
         */
        return if (last is ChatElement.Thinking && !last.closed) {
            set(
                lastIndex,
                last.copy(
                    text = last.text + chunk.text,
                    sequenceRange = last.sequenceRange.first..event.sequence,
                    timestampMillis = event.timestampMillis,
                ),
            )
        } else {
            // The new bubble takes this chunk's messageId; chunks merged into it later do not
            // change that id.
            add(
                ChatElement.Thinking(
                    messageId = chunk.messageId,
                    text = chunk.text,
                    sequenceRange = event.singleRange(),
                    timestampMillis = event.timestampMillis,
                    closed = false,
                )
            )
        }
    }

    /** Closes the trailing thought bubble. */
    private fun PersistentList<ChatElement>.closeThinking(): PersistentList<ChatElement> {
        val last = lastOrNull()
        // Only an open Thinking at the end is closed; any other trailing element, or an empty
        // list, leaves the list as it is.
        return if (last is ChatElement.Thinking && !last.closed) {
            set(lastIndex, last.copy(closed = true))
        } else {
            this
        }
    }

    /**
     * Consecutive user chunks belong to the same bubble only when the immediately preceding event also
     * produced that bubble. Otherwise a repeated quick prompt would merge into the previous user message.
     */
    private fun PersistentList<ChatElement>.foldUserChunk(
        event: StoredEngineEvent,
        chunk: BackendEvent.UserMessageChunk,
    ): PersistentList<ChatElement> {
        val last = lastOrNull()
        // Adjacency is checked by sequence. A chunk at 12 joins a user message ending at 11, but a
        // chunk at 14 after some event at 13 starts a new bubble, even when event 13 produced no
        // element.
        return if (last is ChatElement.UserMessage && last.sequenceRange.last == event.sequence - 1) {
            set(
                lastIndex,
                last.copy(
                    segments = last.segments + chunk.segments,
                    sequenceRange = last.sequenceRange.first..event.sequence,
                    timestampMillis = event.timestampMillis,
                ),
            )
        } else {
            // The new bubble's range covers only this event.
            add(
                ChatElement.UserMessage(
                    segments = chunk.segments,
                    sequenceRange = event.singleRange(),
                    timestampMillis = event.timestampMillis,
                )
            )
        }
    }

    /**
     * A chunk sharing the `messageId` of the nearest assistant bubble merges into it; a new or absent id
     * appends a new bubble.
     */
    private fun PersistentList<ChatElement>.foldAssistantChunk(
        event: StoredEngineEvent,
        chunk: BackendEvent.AssistantMessageChunk,
    ): PersistentList<ChatElement> {
        /**
         * The nearest assistant bubble, not only the trailing list element: a tool call or user echo
         * arriving in between leaves that bubble in the middle of the list.
         */
        val index = indexOfLast { it is ChatElement.AssistantMessage }
        // With no assistant bubble anywhere in the list, control falls through to append.
        if (index >= 0) {
            val last = this[index] as ChatElement.AssistantMessage
            // A null messageId never merges, not even with a bubble whose id is also null, so each
            // id-less chunk gets its own bubble.
            if (chunk.messageId != null && chunk.messageId == last.messageId) {
                // The merged bubble keeps its index; elements after it stay where they are.
                return set(
                    index,
                    last.copy(
                        segments = last.segments.mergeAdjacentText(chunk.segment),
                        sequenceRange = last.sequenceRange.first..event.sequence,
                        timestampMillis = event.timestampMillis,
                    ),
                )
            }
        }
        // Reached when no bubble exists, the ids differ, or the chunk has no id. Only the nearest
        // bubble is compared, so a chunk matching an older bubble hidden behind a newer one
        // appends.
        return add(
            ChatElement.AssistantMessage(
                messageId = chunk.messageId,
                segments = listOf(chunk.segment),
                sequenceRange = event.singleRange(),
                timestampMillis = event.timestampMillis,
            )
        )
    }

    /** Appends [next], joining it onto a trailing text segment when both are text. */
    private fun List<AssistantSegment>.mergeAdjacentText(next: AssistantSegment): List<AssistantSegment> {
        val last = lastOrNull()
        // Text after text joins into one segment, so [Text("a")] with Text("b") becomes
        // [Text("ab")]; a non-text segment on either side is appended as a separate entry.
        return if (last is AssistantSegment.Text && next is AssistantSegment.Text) {
            dropLast(1) + AssistantSegment.Text(last.text + next.text)
        } else {
            this + next
        }
    }

    private fun PersistentList<ChatElement>.foldToolStarted(
        event: StoredEngineEvent,
        started: BackendEvent.ToolCallStarted,
    ): PersistentList<ChatElement> {
        // The element is built only from this start event: fields from earlier starts or updates
        // with the same id are not carried over, and absent locations become an empty list.
        val toolCall = ChatElement.ToolCall(
            toolCallId = started.toolCallId.value,
            title = started.title,
            kind = started.kind,
            status = started.status,
            content = started.content,
            rawInput = started.rawInput,
            sequenceRange = event.singleRange(),
            timestampMillis = event.timestampMillis,
            locations = started.locations.orEmpty(),
        )
        /**
         * A repeated tool call id must update that tool call in place wherever it appeared, including
         * after other rows have been appended to the stream.
         */
        val existingIndex = indexOfToolCall(toolCall.toolCallId)
        // Only the last match is replaced. Because the lookup also matches a SubagentRun keyed by
        // this id, a start can replace that run with a plain ToolCall.
        return if (existingIndex >= 0) set(existingIndex, toolCall) else add(toolCall)
    }

    /**
     * A cancelled turn must not leave any tool call running: a cancel settles every call still running
     * as failed, and every foreground subagent still running as cancelled.
     */
    private fun PersistentList<ChatElement>.cancelToolCalls(event: StoredEngineEvent): PersistentList<ChatElement> =
        map { element ->
            when (element) {
                is ChatElement.ToolCall -> element.cancelledAt(event)
                is ChatElement.SubagentRun -> element.cancelledAt(event)
                else -> element
            }
        }.toPersistentList()

    /** A subagent still running when the turn cancels is itself cancelled, recursing into its calls. */
    private fun ChatElement.SubagentRun.cancelledAt(event: StoredEngineEvent): ChatElement.SubagentRun {
        // Background subagents are left untouched, nested calls included.
        if (runsInBackground) {
            return this
        }
        // The nested list gets the same cancel rules, so subagents inside subagents are handled
        // recursively.
        val nested = nested.cancelToolCalls(event)
        // A null status counts as running and becomes CANCELLED.
        val status = status.cancelledIfRunning()
        // When the nested list and the status both equal their old values, the same element is
        // returned, so its range and timestamp do not stretch to the cancel.
        return if (nested == this.nested && status == this.status) {
            this
        } else {
            // Example: a run spanning 3..7 cancelled at event 10 gets range 3..10 and the cancel's
            // timestamp.
            copy(
                status = status,
                sequenceRange = sequenceRange.first..event.sequence,
                timestampMillis = event.timestampMillis,
                nested = nested,
            )
        }
    }

    /** An already-settled subagent keeps its terminal state; one still running is cancelled. */
    private fun SubagentRunState?.cancelledIfRunning(): SubagentRunState =
        if (this != null && isTerminal) this else SubagentRunState.CANCELLED

    /** A call still running when the turn cancels is settled as failed; a finished call is left alone. */
    private fun ChatElement.ToolCall.cancelledAt(event: StoredEngineEvent): ChatElement.ToolCall =
        if (status == ToolCallStatus.COMPLETED || status == ToolCallStatus.FAILED) {
            // Completed and failed calls keep their range and timestamp; every other status counts
            // as still running.
            this
        } else {
            // The range stretches to the cancel, so 4..6 cancelled at event 9 becomes 4..9.
            copy(
                status = ToolCallStatus.FAILED,
                sequenceRange = sequenceRange.first..event.sequence,
                timestampMillis = event.timestampMillis,
            )
        }

    private fun PersistentList<ChatElement>.foldToolUpdated(
        event: StoredEngineEvent,
        update: BackendEvent.ToolCallUpdated,
    ): PersistentList<ChatElement> {
        // The lookup scans only the top-level list, from the end.
        val index = indexOfToolCall(update.toolCallId.value)
        if (index < 0) {
            // An update for an id with no element is dropped; no element is created.
            return this
        }
        // When the last match is a SubagentRun keyed by this id, the update is ignored.
        return when (val existing = this[index]) {
            /**
             * A nested tool-call update can arrive after a later top-level agent message, so the
             * repeated id must replace the nested call in place rather than appending a duplicate.
             */
            is ChatElement.ToolCall -> set(index, existing.mergedWith(update, event))
            else -> this
        }
    }

    /**
     * Scans from the end, so the latest match wins, and returns -1 when nothing matches. It
     * matches plain tool calls by id and subagent runs whose key is the ToolCall key built from
     * the same id.
     */
    private fun List<ChatElement>.indexOfToolCall(toolId: String): Int = indexOfLast { element ->
        (element is ChatElement.ToolCall && element.toolCallId == toolId) ||
            (element is ChatElement.SubagentRun && element.key == SubagentRunKey.ToolCall(toolId))
    }

    /**
     * A range covering only this event: sequence 5 gives 5..5.
     */
    private fun StoredEngineEvent.singleRange(): LongRange = sequence..sequence

}
