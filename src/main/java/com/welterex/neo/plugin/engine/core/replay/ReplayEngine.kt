/*
 * Implements the engine contract without behaviour. Every command that would change the chat
 * throws UnsupportedOperationException, while retry and dispose return quietly, so a session built
 * on it can be read from its journal but never driven.
 */
package com.welterex.neo.plugin.engine.core.replay

import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.plugin.engine.core.Engine
import com.welterex.neo.plugin.engine.core.RetryInitiator
import com.welterex.neo.plugin.engine.core.edit.EditOutcome
import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId
import com.welterex.neo.plugin.engine.core.queue.SendOutcome

class ReplayEngine : Engine {

    /**
     * A caller gets an exception here, not a Rejected outcome, so code that handles Rejected must
     * still catch the throw when it may be handed a replay session.
     */
    override suspend fun send(prompt: Prompt): SendOutcome =
        throw UnsupportedOperationException("ReplayEngine is inert: send is not supported")

    /**
     * The expression body makes the inferred return type Nothing, which is a subtype of whatever
     * the interface declares, so these overrides compile without naming a return type.
     */
    override suspend fun resumeQueue() =
        throw UnsupportedOperationException("ReplayEngine is inert: resumeQueue is not supported")

    override suspend fun removeQueued(id: QueuedMessageId) =
        throw UnsupportedOperationException("ReplayEngine is inert: removeQueued is not supported")

    override suspend fun clearQueue() =
        throw UnsupportedOperationException("ReplayEngine is inert: clearQueue is not supported")

    /**
     * Unlike the other commands, retry is a silent no-op, so a retry during replay raises no error
     * and changes nothing.
     */
    override suspend fun retry(initiator: RetryInitiator) {}

    override suspend fun edit(fromSequence: Long, editedPrompt: Prompt): EditOutcome =
        throw UnsupportedOperationException("ReplayEngine is inert: edit is not supported")

    override suspend fun cancel() =
        throw UnsupportedOperationException("ReplayEngine is inert: cancel is not supported")

    override suspend fun cancelBackgroundWork(key: BackgroundWorkKey) =
        throw UnsupportedOperationException("ReplayEngine is inert: cancelBackgroundWork is not supported")

    override suspend fun selectModel(modelId: ModelId) =
        throw UnsupportedOperationException("ReplayEngine is inert: selectModel is not supported")

    override suspend fun selectThinkingLevel(levelId: ThinkingLevelId) =
        throw UnsupportedOperationException("ReplayEngine is inert: selectThinkingLevel is not supported")

    override suspend fun selectMode(modeId: AgentModeId) =
        throw UnsupportedOperationException("ReplayEngine is inert: selectMode is not supported")

    /**
     * Disposal does nothing and never throws, so it can be called any number of times.
     */
    override suspend fun dispose() {}
}
