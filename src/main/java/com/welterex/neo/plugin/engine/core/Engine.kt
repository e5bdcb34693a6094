/*
 * Declares the suspending operations that drive an engine: queueing and managing prompts,
 * retrying, cancelling, editing history, choosing model, thinking level and mode, and shutting
 * down. Only send and edit return a result, and send's SendOutcome reflects enqueue time, not the
 * turn's end.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.plugin.engine.core.edit.EditOutcome
import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId
import com.welterex.neo.plugin.engine.core.queue.SendOutcome

/**
 * The typed Engine API.
 */
interface Engine {
    /**
     * Send a prompt — returns the enqueue-time [SendOutcome].
     */
    suspend fun send(prompt: Prompt): SendOutcome

    /**
     * Resume the queue.
     */
    suspend fun resumeQueue()

    /**
     * Remove a queued item by its id.
     */
    suspend fun removeQueued(id: QueuedMessageId)

    /**
     * Clear every queued item.
     */
    suspend fun clearQueue()

    /**
     * Retry a failed turn on behalf of the given [initiator].
     */
    suspend fun retry(initiator: RetryInitiator)
    /**
     * Cancels the current turn; unlike cancelBackgroundWork it takes no key.
     */
    suspend fun cancel()

    /**
     * Cancel one background-work slot by its key.
     */
    suspend fun cancelBackgroundWork(key: BackgroundWorkKey)

    /**
     * Edit the conversation from the given sequence onward, replacing it with [editedPrompt].
     */
    suspend fun edit(
        fromSequence: Long,
        editedPrompt: Prompt,
    ): EditOutcome

    /**
     * Like the two selectors below, takes a typed id and returns no result.
     */
    suspend fun selectModel(modelId: ModelId)

    suspend fun selectThinkingLevel(levelId: ThinkingLevelId)

    suspend fun selectMode(modeId: AgentModeId)

    /** Stop dispatch. */
    suspend fun dispose()
}
