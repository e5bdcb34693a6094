/*
 * Tracks file edits reported by tool calls: in-progress calls are held by id with their latest
 * diffs, and a completed call's diffs are merged into per-path FileDiff records, which files
 * exposes as a Map over the same backing map.
 */
package com.welterex.neo.plugin.engine.core.diffsession

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ToolCallId
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus

class DiffSessionState(
    val ready: Boolean = false,
    private val _files: MutableMap<String, FileDiff> = mutableMapOf(),
    private val _toolCalls: MutableMap<ToolCallId, ToolCallDiff> = mutableMapOf(),
) {
    fun createToolCall(
        sequenceOffset: Long,
        toolCall: BackendEvent.ToolCallStarted,
    ) {
        val diffs = toolCall.content.reportedDiffs()
        // A call that arrives already completed skips the pending map and is applied at once.
        if (toolCall.status == ToolCallStatus.COMPLETED) applyToolCall(diffs)
        else _toolCalls[toolCall.toolCallId] = ToolCallDiff(sequenceOffset, diffs)
    }

    fun updateToolCall(
        sequenceOffset: Long,
        updateEvent: BackendEvent.ToolCallUpdated,
    ) {
        // Updates for ids never started, or already completed, are ignored; an update carrying no
        // diffs keeps the previous ones.
        val prev = _toolCalls[updateEvent.toolCallId] ?: return
        val diffs = updateEvent.content
            ?.reportedDiffs()
            .orEmpty()
            .ifEmpty { prev.diffs }
        if (updateEvent.status == ToolCallStatus.COMPLETED) {
            _toolCalls.remove(updateEvent.toolCallId)
            applyToolCall(diffs)
        } else {
            _toolCalls[updateEvent.toolCallId] = ToolCallDiff(sequenceOffset, diffs)
        }
    }

    val files: Map<String, FileDiff> = _files

    private fun applyToolCall(diffs: List<ReportedDiff>) {
        for ((path, pathChanges) in diffs.groupBy { it.path }) {
            val revertible = pathChanges.filter { it.oldText != null }
            // With no record yet, a path counts as created only when none of its diffs carries old
            // text.
            val created = when (_files[path]) {
                is FileDiff.Created -> true
                is FileDiff.Modified -> false
                null -> revertible.isEmpty()
            }
            // Diffs with old text take precedence; the others are applied only when none has it.
            for (diff in revertible.ifEmpty { pathChanges }) {
                applyDiff(diff, created)
            }
        }
    }

    private fun applyDiff(
        diff: ReportedDiff,
        created: Boolean,
    ) {
        val deltas = _files[diff.path]?.deltas.orEmpty()
        val oldState = diff.oldText.orEmpty()
        // Undoes existing deltas newest-first to recover the original text, e.g. a delta with
        // original "a" and current "b" turns old text "xb" back into "xa".
        val originalState = deltas.asReversed().fold(oldState) { acc, delta ->
            acc.replacingOnce(delta.currentContent, delta.originalContent)
        }
        val newDelta = Delta(originalState, diff.newText)
        putEdits(diff.path, if (deltas.contains(newDelta)) deltas else (deltas + newDelta), created)
    }

    private fun putEdits(
        path: String,
        edits: List<Delta>,
        created: Boolean,
    ) {
        val nonTrivialEdits = edits.filter { it.originalContent != it.currentContent }
        // Created files keep a record even with no remaining edits; other files are dropped once
        // every delta is a no-op.
        if (nonTrivialEdits.isEmpty() && !created) {
            _files.remove(path)
        } else if (created) {
            _files[path] = FileDiff.Created(path, nonTrivialEdits)
        } else {
            _files[path] = FileDiff.Modified(path, nonTrivialEdits)
        }
    }
}
