/*
 * Merges a partial tool-call update into an existing tool-call element: each field the update
 * carries replaces the old value, absent fields keep theirs, and the element's range stretches to
 * the update's event.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent

/**
 * The range keeps its original start, so a call spanning 4..4 updated by event 9 becomes 4..9.
 */
fun ChatElement.ToolCall.mergedWith(
    update: BackendEvent.ToolCallUpdated,
    event: StoredEngineEvent,
): ChatElement.ToolCall = copy(
    title = update.title ?: title,
    kind = update.kind ?: kind,
    status = update.status ?: status,
    content = update.content ?: content,
    rawInput = update.rawInput ?: rawInput,
    sequenceRange = sequenceRange.first..event.sequence,
    timestampMillis = event.timestampMillis,
    /**
     * The replacement `locations` list wins only when present — a partial update that omits it must
     * not wipe the list the tool call was opened with.
     */
    locations = update.locations ?: locations,
)
