/*
 * Each variant wraps one async task backend event and folds it into the chat element list,
 * returning a new list. Spawned hands off to the card builder. Progress and StateChanged pass
 * merge lambdas to updateAsyncTask, which finds the card and sets its sequence range and
 * timestamp.
 */
package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

sealed interface AsyncTaskFlow {
    fun fold(
        elements: PersistentList<out ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement>

    data class Spawned(val spawned: BackendEvent.AsyncTaskSpawned) : AsyncTaskFlow {
        override fun fold(
            elements: PersistentList<out ChatElement>,
            event: StoredEngineEvent,
        ): PersistentList<ChatElement> = foldAsyncTaskSpawned(elements, event, spawned)
    }

    data class Progress(val progress: BackendEvent.AsyncTaskProgress) : AsyncTaskFlow {
        override fun fold(
            elements: PersistentList<out ChatElement>,
            event: StoredEngineEvent,
        ): PersistentList<ChatElement> = updateAsyncTask(elements, event, progress.taskId) { task ->
            task.copy(
                toolCallId = progress.toolCallId ?: task.toolCallId,
                title = progress.description ?: task.title,
                content = progress.summary?.let { listOf(ToolContent.Text(it)) } ?: task.content,
                outputFilePath = progress.outputFilePath ?: task.outputFilePath,
                progress = task.progress.withSummary(progress.summary ?: progress.description),
            )
        }
    }

    data class StateChanged(val change: BackendEvent.AsyncTaskStateChanged) : AsyncTaskFlow {
        override fun fold(
            elements: PersistentList<out ChatElement>,
            event: StoredEngineEvent,
        ): PersistentList<ChatElement> = updateAsyncTask(elements, event, change.taskId) { task ->
            task.copy(
                toolCallId = change.toolCallId ?: task.toolCallId,
                status = change.state,
                content = change.summary?.let { listOf(ToolContent.Text(it)) } ?: task.content,
                outputFilePath = change.outputFilePath ?: task.outputFilePath,
                finalSummary = change.summary ?: task.finalSummary,
            )
        }
    }
}
