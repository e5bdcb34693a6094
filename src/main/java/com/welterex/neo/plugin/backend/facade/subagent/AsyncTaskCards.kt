/*
 * Turns async task backend events into task cards in an immutable chat element list. asyncTaskFlow
 * picks the handler for an event. The spawn fold creates or refreshes a card, and updateAsyncTask
 * merges later changes into it. Both remove the launching tool call once a card shown in the
 * transcript takes its place.
 */
package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Spawned events always pass, but progress and state changes pass only when a card for the task
 * already exists. This keeps updateAsyncTask's check from failing, so an update that arrives
 * before its spawn is dropped.
 */
fun asyncTaskFlow(
    elements: PersistentList<out ChatElement>,
    backendEvent: BackendEvent,
): AsyncTaskFlow? = when (backendEvent) {
    is BackendEvent.AsyncTaskSpawned -> AsyncTaskFlow.Spawned(backendEvent)
    is BackendEvent.AsyncTaskProgress ->
        if (elements.hasAsyncTask(backendEvent.taskId)) AsyncTaskFlow.Progress(backendEvent) else null
    is BackendEvent.AsyncTaskStateChanged ->
        if (elements.hasAsyncTask(backendEvent.taskId)) AsyncTaskFlow.StateChanged(backendEvent) else null
    else -> null
}

/**
 * Repeats that follow each other collapse: [a] with a stays [a], and [a] with b becomes [a, b]. An
 * older value is still added, so a after [a, b] gives [a, b, a].
 */
internal fun PersistentList<String>.withSummary(summary: String?): PersistentList<String> =
    if (summary == null || summary == lastOrNull()) this else add(summary)

internal fun foldAsyncTaskSpawned(
    elements: PersistentList<out ChatElement>,
    event: StoredEngineEvent,
    spawned: BackendEvent.AsyncTaskSpawned,
): PersistentList<ChatElement> {
    // Only a launching tool call shown in the transcript is replaced by the card.
    val kind = elements.launchingKind(spawned.toolCallId.takeIf { spawned.showInTranscript })
        ?: previousKind(elements, spawned.taskId)
    // The kind is read above, before this removal, because the tool call can no longer be found
    // afterwards.
    val withoutLaunch = elements.withoutLaunchingToolCall(
        spawned.toolCallId.takeIf { spawned.showInTranscript },
    )
    val index = withoutLaunch.indexOfLast { it is ChatElement.AsyncTask && it.taskId == spawned.taskId }
    val previous = withoutLaunch.getOrNull(index) as? ChatElement.AsyncTask
    // Merges with the latest card for the task, so a repeated spawn keeps its status, content,
    // progress, start time and range start. The title falls back from name to description to
    // taskId. A previous range of 4..7 with event sequence 9 gives 4..9.
    val card = ChatElement.AsyncTask(
        taskId = spawned.taskId,
        toolCallId = spawned.toolCallId ?: previous?.toolCallId,
        title = spawned.name.ifEmpty { spawned.description.ifEmpty { spawned.taskId } },
        taskType = spawned.taskType,
        status = previous?.status ?: SubagentRunState.RUNNING,
        content = previous?.content ?: listOf(ToolContent.Text(spawned.description)),
        outputFilePath = spawned.outputFilePath ?: previous?.outputFilePath,
        kind = kind,
        canStop = spawned.canStop,
        showInTranscript = spawned.showInTranscript,
        description = spawned.description.ifEmpty { previous?.description ?: "" },
        startedAtMillis = previous?.startedAtMillis ?: event.timestampMillis,
        sequenceRange = (previous?.sequenceRange?.first ?: event.sequence)..event.sequence,
        timestampMillis = event.timestampMillis,
        progress = previous?.progress ?: persistentListOf(),
    )
    // An existing card is replaced in place and keeps its position, while a new task is added at
    // the end.
    return if (index >= 0) withoutLaunch.set(index, card) else withoutLaunch.add(card)
}

internal fun updateAsyncTask(
    elements: PersistentList<out ChatElement>,
    event: StoredEngineEvent,
    taskId: String,
    merge: (ChatElement.AsyncTask) -> ChatElement.AsyncTask,
): PersistentList<ChatElement> {
    val index = elements.indexOfLast { it is ChatElement.AsyncTask && it.taskId == taskId }
    // Throws IllegalStateException when no card exists, but asyncTaskFlow filters out such events
    // first.
    check(index >= 0) { "async task update without its card: $taskId" }
    val previous = elements[index] as ChatElement.AsyncTask
    // These are set after merge, so merge cannot change them; the range keeps its start and ends
    // at this event.
    val card = merge(previous).copy(
        sequenceRange = previous.sequenceRange.first..event.sequence,
        timestampMillis = event.timestampMillis,
    )
    val updated = elements.set(index, card)
    // Removes the tool call using the card's current toolCallId, which this update may have just
    // supplied.
    return updated.withoutLaunchingToolCall(card.toolCallId.takeIf { _ -> card.showInTranscript })
}

/**
 * A null id leaves the list unchanged; otherwise every matching ToolCall is removed.
 */
private fun PersistentList<out ChatElement>.withoutLaunchingToolCall(
    launchingToolCallId: String?,
): PersistentList<ChatElement> = launchingToolCallId?.let { toolCallId ->
    removeAll { it is ChatElement.ToolCall && it.toolCallId == toolCallId }
} ?: this

private fun PersistentList<out ChatElement>.launchingKind(
    toolCallId: String?,
): ToolKind? = toolCallId?.let { id ->
    firstOrNull { it is ChatElement.ToolCall && it.toolCallId == id }?.let { (it as ChatElement.ToolCall).kind }
}

private fun previousKind(
    elements: PersistentList<out ChatElement>,
    taskId: String,
): ToolKind? = elements.firstOrNull {
    it is ChatElement.AsyncTask && it.taskId == taskId
}?.let { (it as ChatElement.AsyncTask).kind }

private fun PersistentList<out ChatElement>.hasAsyncTask(taskId: String): Boolean =
    any { it is ChatElement.AsyncTask && it.taskId == taskId }
