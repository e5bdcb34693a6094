/*
 * Composes everything pending into one prompt and hands it to the runtime's chat queue. Returns
 * the queue's outcome, or null when nothing was pending or composed.
 */
package com.welterex.neo.frontend.chat.application.pending

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.queue.SendOutcome

/**
 * Sends the pending items as one composed prompt and removes them once the prompt was
 * dispatched or queued. Returns null when nothing is pending or nothing could be composed.
 */
class SendPendingUseCase<T>(
    private val pending: () -> List<T>,
    private val compose: (List<T>) -> Prompt?,
    private val removeSent: suspend (List<T>) -> Unit,
) {
    suspend operator fun invoke(runtime: ChatRuntime): SendOutcome? {
        // The same list is composed and later passed to removeSent, so removal matches exactly
        // what was sent.
        val items = pending()
        if (items.isEmpty()) return null
        val prompt = compose(items) ?: return null
        return when (val outcome = runtime.chat.enqueue(prompt)) {
            is SendOutcome.Dispatched,
            is SendOutcome.Queued,
            -> {
                // Only a Dispatched or Queued outcome clears the items; on Rejected they are kept.
                removeSent(items)
                outcome
            }

            is SendOutcome.Rejected -> outcome
        }
    }
}
