/*
 * Applies a model choice to this session's engine and turns the journal's events into one
 * ModelApplication outcome. It notes the journal length before calling selectModel and then looks
 * only at events from that index on. It first checks the events already recorded when the call
 * returns for a matching request. If there is one, it follows updates until a matching rejection,
 * a config snapshot or termination decides the outcome.
 */
@file:JvmName("ModelApplicationKt")

package com.welterex.neo.frontend.chat.application.usecase.preference

import com.welterex.neo.failure.EngineCoreFailures
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.SessionConfig
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.EngineEvent

import kotlinx.coroutines.flow.first

/**
 * Requests [target] of this session's current engine and reports what the agent did with it.
 *
 * The decision is read from the events recorded since the request was issued, in the order they
 * arrived.
 */
suspend fun ChatSession.applyModel(target: ModelId): ModelApplication {
    // The journal size before the call marks where this request's events begin, so with 12 events
    // already recorded the reads start at 12 and older requests for the same model are not
    // counted.
    val receivedFrom = journal.read().size.toLong()
    engine.selectModel(target)

    val recorded = journal.read(receivedFrom).map { it.event }
    // When no matching request is in the journal right after the call, the outcome is decided
    // here, without waiting on updates.
    if (recorded.none { it.isRequestFor(target) }) {
        return when {
            // No request for the target was recorded since the call.
            recorded.any { it is EngineEvent.SessionTerminated } -> ModelApplication.SessionEnded
            else -> ModelApplication.Rejected(
                EngineCoreFailures.ModelSwitchRejected(target.value, "The agent offers no model option"),
            )
        }
    }

    var pendingKey: String? = null
    var outcome: ModelApplication? = null
    // Scanning updates from the same index as the read above lets the lambda meet the request
    // before any answer to it; first stops at the first record that yields an outcome.
    journal.updates(receivedFrom).first { record ->
        val event = record.event
        // The decision is kept outside the lambda because first returns the record, not the
        // outcome.
        outcome =
            when {
                event.isRequestFor(target) -> {
                    // Only the first matching request fixes the key, so a later duplicate request
                    // does not change which rejection counts.
                    if (pendingKey == null) pendingKey = (event as EngineEvent.ConfigChangeRequested).key
                    null
                }

                // Until the request is seen, only termination decides the outcome.
                pendingKey == null -> when (event) {
                    is EngineEvent.SessionTerminated -> ModelApplication.SessionEnded
                    else -> null
                }

                // The agent rejected this exact request; a rejection for another key is unrelated.
                event is EngineEvent.ConfigChangeFailed ->
                    if (event.key == pendingKey && event.value == target.value) {
                        ModelApplication.Rejected(event.failure)
                    } else {
                        null
                    }

                // Any config snapshot after the request decides the outcome, by confirming or
                // rejecting according to the model it reports.
                event is EngineEvent.SessionConfigUpdated -> answerTo(event, target)

                event is EngineEvent.SessionTerminated -> ModelApplication.SessionEnded
                else -> null
            }
        outcome != null
    }
    // This holds because first only returns once outcome is non-null; if the flow completes
    // without a decision, first throws NoSuchElementException instead.
    return checkNotNull(outcome)
}

/**
 * Matches on the value alone, so a request under any key counts.
 */
private fun EngineEvent.isRequestFor(target: ModelId): Boolean =
    this is EngineEvent.ConfigChangeRequested && value == target.value

/**
 * Only the model snapshot is consulted.
 */
private fun answerTo(
    event: EngineEvent.SessionConfigUpdated,
    target: ModelId,
): ModelApplication {
    // Null when the snapshot has no MODEL entry or that entry has no current model.
    val reported = event.configs[SessionConfig.MODEL]?.current?.id
    return when (reported) {
        target.value -> ModelApplication.Confirmed
        // For example, target m2 with reported m1 falls to the else branch and yields the
        // "instead" rejection naming m1.
        null ->
            ModelApplication.Rejected(
                EngineCoreFailures.ModelSwitchRejected(target.value, "The agent reports no current model"),
            )
        else ->
            ModelApplication.Rejected(
                EngineCoreFailures.ModelSwitchRejected(target.value, "The agent reports model $reported instead"),
            )
    }
}
