/*
 * Turns an engine journal into a stream of user notifications. `notifications` first folds the
 * stored history through `EngineStatusReducer` to rebuild the current state without emitting
 * anything, then follows live updates from the next sequence. Each live event advances the state
 * first, and `detect` then judges that transition against the state before the event. A completed
 * turn is reported only after a fresh journal read and a queue check confirm that no follow-up
 * turn is pending.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.StopReason
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.plugin.engine.core.EngineStatusReducer
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import com.welterex.neo.plugin.engine.core.queue.MessageQueueState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/**
 * 새 이벤트를 감지해 사용자 통보성 [AgentNotification]으로 변환하는 서비스.
 *
 * **폴링 없음** — [EngineJournal.updates] 단일 스트림을 리듀서([EngineStatusReducer])로 따라 가며,
 * 각 전이의 *직전* 상태를 기준으로 판정한다. 관심 대상은:
 *
 * - **턴 종료** — [EngineEvent.FromBackend]의 [BackendEvent.AgentTurnEnded] /
 *   [BackendEvent.TurnFinished] 에 도달하고, 전이 *직전* 상태가 진행 상태였으며,
 *   그 **이후에 새 턴을 여는 이벤트가 없고 큐도 비면** 한 턴이 끝난 것 (연속 턴이면 발행 억제).
 *   TurnFinished는 정지 사유가 [StopReason.CANCELLED] 가 아닐 때만 — 직전 상태가 고장(isFailure)이면
 *   통보를 억제한다.
 * - **턴 실패** — [EngineEvent.TurnFailed] → [AgentNotification.TurnFailed].
 * - **세션 종료/고장** — [EngineEvent.SessionTerminated] 또는 [BackendEvent.SessionFailed].
 *
 * @property journal 감지 대상 journal.
 * @property queue 메시지 큐 상태 (연속 턴 발행 억제용).
 */
class ChatEventDetector(
    private val journal: EngineJournal,
    private val queue: StateFlow<MessageQueueState>,
) {
    /** [ChatSession] 에 부착하기 위한 보조 생성자. */
    constructor(session: ChatSession) : this(session.journal, session.queue)

    /**
     * 대화의 사용자 통보성 알림 스트림을 반환한다.
     *
     * 구독 시 기존 이력을 전부 리듀서로 접어 *현재 상태를 복원*한 뒤(히스토리 재통보 방지),
     * 이후 증분 스트림을 따라 [AgentNotification]을 emit 한다. flow 취소 시 구독이 끝난다.
     */
    fun notifications(): Flow<AgentNotification> =
        flow {
            val reducer = EngineStatusReducer()
            // 1) 히스토리 접기 — 현재 상태 복원 (알림은 발행하지 않는다: 이미 지난 일).
            val history = journal.read()
            var state = history.fold(reducer.initialState) { acc, stored -> reducer.fold(acc, stored) }
            // Live updates start right after the last stored event, so the history is never folded
            // twice; a last sequence of 41 gives 42, and an empty history gives 0.
            val baseline = history.lastOrNull()?.sequence?.plus(1) ?: 0L

            // 2) 라이브 증분 — 각 이벤트로 상태를 먼저 갱신한 *뒤*, 직전 상태 기준으로 알림을 판정한다.
            journal.updates(fromSequence = baseline).collect { stored ->
                val previous = state
                // The state advances even when `detect` returns null, so every later transition is
                // judged against the correct prior state.
                state = reducer.fold(previous, stored)
                detect(previous = previous, stored = stored)?.let { emit(it) }
            }
        }

    /**
     * 전이 [previous] → `stored.event` 에 대한 판정. 최대 하나의 알림을 낸다.
     */
    internal suspend fun detect(
        previous: RuntimeState,
        stored: StoredEngineEvent,
    ): AgentNotification? {
        // 고장 상태에서 들어오는 이벤트는 통보하지 않는다.
        if (previous.isFailure) return null
        val event = stored.event
        // The first matching branch wins, so at most one notification comes out, and a turn
        // failure takes priority over session end and turn completion.
        return when {
            event is EngineEvent.TurnFailed ->
                AgentNotification.TurnFailed(journal.chatId, event.failure.detail)
            endsSession(event) ->
                AgentNotification.SessionEnded(journal.chatId)
            // Because of the short-circuit &&, the queue check and the extra journal read run only
            // for events that already qualify as a turn completion.
            completesTurn(event, previous) && noTurnOpenedAfter(stored.sequence) ->
                AgentNotification.TurnFinished(journal.chatId)
            else -> null
        }
    }

    /**
     * 큐가 비어 있고, [sequence] **이후에** 새 턴을 여는 이벤트가 journal 에 없는가.
     * 연속 턴이면 false 가 되어 턴 종료 통보를 억제한다.
     */
    private suspend fun noTurnOpenedAfter(sequence: Long): Boolean {
        if (!queue.value.isEmpty) return false
        // The journal is read from the next sequence at detection time; for an event at 10, a
        // `UserMessageAdded` at 12 makes this false, but events appended later are not seen.
        return journal.read(sequence + 1).none { stored -> opensTurn(stored.event) }
    }

    private fun opensTurn(event: EngineEvent): Boolean =
        event is EngineEvent.UserMessageAdded || event is EngineEvent.TurnRetried ||
            (event is EngineEvent.FromBackend && event.event is BackendEvent.AgentTurnStarted)

    /**
     * `TurnFinished` needs any working prior state plus a qualifying stop reason, while
     * `AgentTurnEnded` needs the prior state to be exactly `Busy`.
     */
    private fun completesTurn(
        event: EngineEvent,
        previous: RuntimeState,
    ): Boolean =
        when (event) {
            is EngineEvent.FromBackend ->
                when (val native = event.event) {
                    is BackendEvent.TurnFinished ->
                        previous.isWorking &&
                            native.stopReason.completesTurn()
                    is BackendEvent.AgentTurnEnded -> previous == RuntimeState.Busy
                    else -> false
                }
            else -> false
        }

    /** 이 정지 사유로 턴이 완료되어 알림을 낼 만한가. 취소는 완료로 통보하지 않는다. */
    private fun StopReason.completesTurn(): Boolean =
        when (this) {
            // This `when` is an expression without else, so a newly added stop reason fails to
            // compile until it is sorted into one branch.
            StopReason.END_TURN, StopReason.MAX_TOKENS, StopReason.MAX_TURN_REQUESTS, StopReason.REFUSAL,
            StopReason.UNKNOWN,
            -> true
            StopReason.CANCELLED -> false
        }

    /**
     * Engine-side termination and a backend `SessionFailed` both map to the same `SessionEnded`
     * notification.
     */
    private fun endsSession(event: EngineEvent): Boolean =
        event is EngineEvent.SessionTerminated ||
            (event is EngineEvent.FromBackend && event.event is BackendEvent.SessionFailed)
}
