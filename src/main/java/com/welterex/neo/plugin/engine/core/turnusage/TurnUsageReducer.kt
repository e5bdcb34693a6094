/*
 * Replays stored engine events into a TurnUsageState, one per call, tracking tokens, duration and
 * model name per user turn. A user message or retry starts a running attempt, stamped with the
 * event time and the selected model. A backend turn-finished event closes that attempt and records
 * usage under the user message's sequence. Retries discard that turn's entry, edits discard
 * entries from the truncation point onward, and failures only close the attempt.
 */
package com.welterex.neo.plugin.engine.core.turnusage

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.core.ContextBoundaryReason
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.ModelSelection
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap

/**
 * Folds engine history into per-user-turn usage.
 */
internal class TurnUsageReducer {
    /**
     * Empty map, no user turn yet and an idle attempt; folding starts here.
     */
    val initialState: TurnUsageState = TurnUsageState(persistentMapOf(), null, TurnAttemptStatus.Idle)

    fun fold(state: TurnUsageState, event: StoredEngineEvent, modelSelection: ModelSelection): TurnUsageState =
        when (val value = event.event) {
            is EngineEvent.UserMessageAdded -> state.copy(
                userTurnStartSequence = event.sequence,
                attempt = running(event, modelSelection),
            )
            is EngineEvent.TurnRetried -> {
                val currentStart = state.userTurnStartSequence
                // A retry before any user message has no turn to reset, so it is ignored.
                if (currentStart == null) state
                else state.copy(
                    byUserTurn = state.byUserTurn.remove(currentStart),
                    attempt = running(event, modelSelection),
                )
            }
            is EngineEvent.TurnFailed -> state.copy(
                attempt = TurnAttemptStatus.Idle,
            )
            is EngineEvent.ContextBoundary -> {
                when (val reason = value.reason) {
                    is ContextBoundaryReason.Edit -> {
                        // Example: with entries at sequences 3, 8 and 12 and truncateFromSequence
                        // 8, only 3 survives.
                        val kept = buildMap<Long, TurnUsage> {
                            state.byUserTurn.forEach { (sequence, usage) ->
                                if (sequence < reason.truncateFromSequence) put(sequence, usage)
                            }
                        }
                        state.copy(byUserTurn = kept.toPersistentMap())
                    }
                    else -> state
                }
            }
            is EngineEvent.FromBackend ->
                when (val backend = value.event) {
                    is BackendEvent.TurnFinished -> finishTurn(
                        state = state,
                        event = event,
                        turnsEnd = backend,
                    )
                    else -> state
                }
            else -> state
        }

    private fun running(
        event: StoredEngineEvent,
        modelSelection: ModelSelection,
    ): TurnAttemptStatus.Running =
        TurnAttemptStatus.Running(Instant.fromEpochMilliseconds(event.timestampMillis), selectedName(modelSelection))

    /**
     * Non-catalog selections or no current id yield no name; an id missing from the catalog falls
     * back to the id itself.
     */
    private fun selectedName(selection: ModelSelection): String? {
        val catalog = selection as? ModelSelection.Catalog ?: return null
        val id = catalog.currentId ?: return null
        return catalog.models.firstOrNull { it.id == id }?.name ?: id.value
    }

    private fun finishTurn(
        state: TurnUsageState,
        event: StoredEngineEvent,
        turnsEnd: BackendEvent.TurnFinished,
    ): TurnUsageState {
        val currentTurn = state.userTurnStartSequence
        val attempt = state.attempt as? TurnAttemptStatus.Running
        val tokens = turnsEnd.tokens
        val finished = state.copy(attempt = TurnAttemptStatus.Idle)
        // Without a user turn, a running attempt or reported tokens, the attempt is still closed
        // but nothing is recorded.
        if (currentTurn == null || attempt == null || tokens == null) return finished
        // Example: a start at 1000 ms and a finish at 4500 ms give 3.5 s; a finish timestamp
        // earlier than the start clamps to zero.
        val duration = Instant.fromEpochMilliseconds(event.timestampMillis)
            .minus(attempt.start)
            .coerceAtLeast(Duration.ZERO)
        // Put overwrites any earlier usage for the same user turn, so the last finished attempt
        // wins.
        return finished.copy(
            byUserTurn = state.byUserTurn.put(
                currentTurn,
                TurnUsage(tokens = tokens, duration = duration, modelName = attempt.modelName),
            ),
        )
    }
}
