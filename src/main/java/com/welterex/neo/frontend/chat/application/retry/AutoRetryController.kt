package com.welterex.neo.frontend.chat.application.retry

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.RetryInitiator
import com.welterex.neo.plugin.engine.core.turnresultstatus.RetryTurnPhase
import com.welterex.neo.plugin.engine.core.turnresultstatus.TurnStatus
import com.welterex.neo.plugin.engine.core.turnresultstatus.retriedTurnPhases
import com.welterex.neo.plugin.engine.core.turnresultstatus.turnOutcomes
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.transformLatest
import kotlin.time.Duration.Companion.seconds

/**
 * Classifies typed failures for the auto-retry control loop.
 *
 * A failure is retryable only when it is itself an [AcpFailures.Transient]; its `message` text
 * is never inspected. Any other failure is not retryable.
 */
fun Failure.isRetryable(): Boolean =
        when { this is AcpFailures.Transient -> true else -> false }

/*
 * Turns a chat session's journaled turn outcomes, lateness reports, the edit sheet's open state
 * and user taps into a stream of retry status and fire events. All four sources merge into one
 * Signal stream. scan folds each signal into an immutable Ladder that holds the attempt count, the
 * current Plan and the editing flag. Only changed Plans are rendered, and transformLatest cancels
 * the previous plan's flow, so a newer plan aborts a running countdown before it fires. The public
 * methods only post signals and reach the ladder through the same fold.
 */
/**
 * The retry ladder: an attempt-count backoff schedule with a user kill switch.
 * Success and failure are read from the durable journal
 * (`turnOutcomes` / `retriedTurnPhases`), lateness comes from
 * [LatenessWatchdog], and the editing leg is an injected flow. [events] folds
 * the inputs over a [Ladder] and renders each [Plan]'s status.
 */
class AutoRetryController(
    private val backoffSeconds: List<Int> = DEFAULT_BACKOFF_SECONDS,
) {
    /**
     * extraBufferCapacity 16 with DROP_OLDEST means tryEmit always succeeds; if the collector
     * falls behind, the oldest queued taps are discarded rather than the newest.
     */
    private val inputs = MutableSharedFlow<Signal>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** A discrete input to the ladder, folded over by [events]. */
    private sealed interface Signal {
        /** A terminal outcome; [retryable] decides schedule vs. terminal. */
        data class Failure(val detail: UiText, val retryable: Boolean) : Signal

        /** A successful terminal, which resets the ladder. */
        data object Success : Signal

        /** The run was cancelled. */
        data object Cancelled : Signal

        /** The agent has gone quiet too long; treat as a retryable failure. */
        data object Late : Signal

        /** The user tapped manual retry. */
        data object RetryNow : Signal

        /** The user stopped autoretry. */
        data object Stop : Signal

        /** The edit/timeline sheet's open state; opening settles (cancels) retry. */
        data class Editing(val active: Boolean) : Signal

        /** An edit-sheet Apply began, which settles any pending retry. */
        data object EditBegan : Signal

        /** Resets the ladder. */
        data object Reset : Signal

        /** A durable retry attempt reached the provider (`retriedTurnPhases`). */
        data object AttemptStarted : Signal

        /** The rendered [countdown]'s delay ran out. */
        data class CountdownElapsed(val countdown: Plan.Countdown) : Signal

        /** A durable retry attempt produced progress (`retriedTurnPhases`). */
        data object AttemptWorking : Signal
    }

    /**
     * attempt is the index of the next backoff entry to use. editing mirrors the sheet's open
     * state and is the only field kept across Success and Reset.
     */
    private data class Ladder(
        val attempt: Int = 0,
        val plan: Plan = Plan.Idle,
        val editing: Boolean = false,
    ) {
        /**
         * Success and Reset rebuild the defaults but carry editing over. Closing the sheet only
         * clears the flag and does not restore the earlier plan, so a Terminal set when the sheet
         * opened stays visible.
         */
        fun onSignal(signal: Signal, backoff: List<Int>): Ladder =
            when (signal) {
                is Signal.Success,
                Signal.Reset,
                -> Ladder(editing = editing)

                is Signal.EditBegan -> settled()

                is Signal.Editing -> if (signal.active) copy(editing = true).settled() else copy(editing = false)

                else ->
                    if (editing) {
                        // While the sheet is open, failures become terminal and are never
                        // scheduled, and attempt is not advanced.
                        whileEditing(signal)
                    } else {
                        whileNotEditing(signal, backoff)
                    }
            }

        /**
         * Every non-failure signal here collapses to settled(), including Cancelled, Late,
         * RetryNow and the attempt signals. A Cancelled arriving while editing therefore leaves an
         * Idle plan Idle instead of becoming Plan.Cancelled.
         */
        private fun whileEditing(signal: Signal): Ladder =
            when (signal) {
                is Signal.Failure ->
                    copy(plan = Plan.Terminal(signal.detail, permanent = !signal.retryable))

                else -> settled()
            }

        private fun whileNotEditing(signal: Signal, backoff: List<Int>): Ladder =
            when (signal) {
                is Signal.Failure -> {
                    // A Stopped or Cancelled plan ignores later failures, so the message it
                    // already shows stays in place.
                    if (!plan.allowsAutomaticRetry) {
                        this
                    } else {
                        if (signal.retryable) {
                            // A retryable failure uses up the next backoff slot, or becomes
                            // terminal once the slots run out.
                            schedule(signal.detail, backoff)
                        } else {
                            // A non-retryable failure leaves attempt unchanged, so a later Reset
                            // or Success is what restarts the ladder.
                            copy(plan = Plan.Terminal(signal.detail, permanent = true))
                        }
                    }
                }

                // Manual retry is ignored when nothing is pending or a retry is already firing or
                // in flight. From Countdown, Stopped, Terminal or Cancelled it fires immediately.
                Signal.RetryNow -> if (plan is Plan.Idle || plan is Plan.Attempting || plan is Plan.Fire) {
                    this
                } else {
                    // Resetting attempt to 0 means the next failure starts again at the first
                    // backoff entry, which is 10 seconds by default.
                    copy(attempt = 0, plan = Plan.Fire(RetryInitiator.USER))
                }

                // Lateness counts as a retryable failure with LATE_MESSAGE, so it uses up a
                // backoff slot exactly as a failure would.
                Signal.Late -> if (plan.allowsAutomaticRetry) schedule(LATE_MESSAGE, backoff) else this

                Signal.Stop -> {
                    // Stopping a countdown keeps its failure detail. Stopping Fire, Attempting or
                    // Terminal replaces the detail with STOPPED_MESSAGE.
                    when (val countdown = plan) {
                        is Plan.Countdown -> copy(plan = Plan.Stopped(countdown.detail))
                        is Plan.Stopped,
                        Plan.Idle,
                        Plan.Cancelled,
                        -> this

                        else -> copy(plan = Plan.Stopped(STOPPED_MESSAGE))
                    }
                }

                // This replaces any plan, including a running Countdown, whose render flow
                // transformLatest then cancels before it fires.
                Signal.Cancelled -> copy(plan = Plan.Cancelled)

                // A durable retry attempt reached the provider: the ladder
                // waits at [Plan.Attempting].
                Signal.AttemptStarted -> copy(plan = Plan.Attempting)

                // Only the countdown that elapsed fires, so a manual retry or a newer plan that
                // arrived meanwhile wins.
                is Signal.CountdownElapsed -> if (plan === signal.countdown) copy(plan = Plan.Fire(RetryInitiator.AUTOMATIC)) else this

                // A durable retry attempt progressed; if the ladder is at
                // [Plan.Attempting], give the status line back to the timeline.
                Signal.AttemptWorking -> if (plan == Plan.Attempting) copy(plan = Plan.Idle) else this

                else -> this
            }

        /**
         * Countdown and Stopped become a non-permanent Terminal with the same detail. Fire and
         * Attempting become Terminal with STOPPED_MESSAGE. attempt is never changed here.
         */
        private fun settled(): Ladder =
            when (val current = plan) {
                is Plan.Idle,
                is Plan.Cancelled,
                is Plan.Terminal,
                -> this

                is Plan.Countdown -> copy(plan = Plan.Terminal(current.detail, permanent = false))

                is Plan.Stopped -> copy(plan = Plan.Terminal(current.detail, permanent = false))

                else -> copy(plan = Plan.Terminal(STOPPED_MESSAGE, permanent = false))
            }

        /**
         * Worked example with the default list 10, 30, 60: the first failure waits 10 s and sets
         * attempt to 1, the second waits 30 s, and the third waits 60 s with attempt at 3. The
         * fourth finds no entry at index 3 and goes terminal. An empty list makes the first
         * failure terminal.
         */
        private fun schedule(detail: UiText, backoff: List<Int>): Ladder {
            val seconds = backoff.getOrNull(attempt)
            if (seconds != null) {
                return copy(
                    attempt = attempt + 1,
                    plan = Plan.Countdown(detail = detail, seconds = seconds),
                )
            } else {
                return copy(plan = Plan.Terminal(detail, permanent = false))
            }
        }
    }

    /** What the folded ladder is currently waiting on. */
    private sealed interface Plan {
        /**
         * Nothing pending; rendering clears the status line.
         */
        data object Idle : Plan

        /** A durable retry attempt reached the provider. */
        data object Attempting : Plan

        /**
         * RetryNow or an elapsed countdown produces this plan, so a manual retry is ignored
         * while an automatic fire is under way.
         */
        data class Fire(val initiator: RetryInitiator) : Plan

        /** Automatic retry was stopped by the user but the current failure remains visible. */
        data class Stopped(val detail: UiText) : Plan

        /**
         * Rendered like Idle, but it still blocks automatic retry until Success, Reset or manual
         * retry.
         */
        data object Cancelled : Plan

        /**
         * seconds is the whole delay; the per-second ticking happens in render, not in the Ladder.
         */
        data class Countdown(val detail: UiText, val seconds: Int) : Plan

        /** No automatic retry will occur; [permanent] marks a non-retryable failure. */
        data class Terminal(val detail: UiText, val permanent: Boolean) : Plan

        /** Whether this state still permits automatic retry work to start. */
        val allowsAutomaticRetry: Boolean
            get() = when (this) {
                is Stopped, Cancelled -> false
                else -> true
            }
    }

    /** The user chose manual retry: cancel any countdown and replay now. */
    fun retryNow() {
        // Handled only from Countdown, Stopped, Terminal or Cancelled, and never while the sheet
        // is open.
        inputs.tryEmit(Signal.RetryNow)
    }

    /** The user disabled automatic retry. The current failure remains retryable. */
    fun stopAutoretry() {
        inputs.tryEmit(Signal.Stop)
    }

    /** An edit-sheet Apply began; any pending retry is settled. */
    fun editBegan() {
        inputs.tryEmit(Signal.EditBegan)
    }

    /**
     * Returns the ladder to Idle with attempt 0 and keeps the editing flag.
     */
    fun reset() {
        inputs.tryEmit(Signal.Reset)
    }

    /**
     * Observe [session] and emit status / fire events. Terminal outcomes and
     * journaled retry attempts are read from the durable journal; lateness
     * comes from [LatenessWatchdog], which also receives [awaitingUser].
     * Failures are retried with attempt-count backoff, then give up with a
     * terminal error.
     * [editing] is the edit/timeline sheet's open state. Retry pauses while the
     * sheet is open.
     */
    fun events(
        session: ChatSession,
        awaitingUser: Flow<Boolean>,
        editing: Flow<Boolean> = kotlinx.coroutines.flow.flowOf(false),
    ): Flow<RetryEvent> = merge(
        journalSignals(session),
        lateSignals(session, awaitingUser),
        editing.distinctUntilChanged().map<Boolean, Signal> { Signal.Editing(it) },
        inputs,
    )
        .scan(Ladder()) { ladder, signal -> ladder.onSignal(signal, backoffSeconds) }
        .map { it.plan }
        .distinctUntilChanged()
        .transformLatest { plan -> emitAll(render(plan)) }

    /** Terminal outcomes and retry attempts, read from the durable journal. */
    private fun journalSignals(session: ChatSession): Flow<Signal> = merge(
        session.journal.turnOutcomes().map { outcome ->
            when (outcome) {
                is TurnStatus.Failed ->
                    Signal.Failure(
                        UiText.Raw(outcome.failure.detail),
                        outcome.failure.isRetryable(),
                    )
                is TurnStatus.Succeeded -> Signal.Success
                is TurnStatus.Cancelled -> Signal.Cancelled
            }
        },
        session.journal.retriedTurnPhases().map { phase ->
            when (phase) {
                // Maps each journal phase to its signal, which moves the ladder into or out of
                // Plan.Attempting.
                RetryTurnPhase.AttemptStarted -> Signal.AttemptStarted
                RetryTurnPhase.AttemptWorking -> Signal.AttemptWorking
            }
        },
    )

    /** Lateness reported by [LatenessWatchdog], folded as [Signal.Late]. */
    private fun lateSignals(session: ChatSession, awaitingUser: Flow<Boolean>): Flow<Signal> =
        LatenessWatchdog()
            .latenessSignals(session, awaitingUser)
            .map { Signal.Late }

    /**
     * Each plan maps to its own flow of events. Finite flows leave the status as the last event
     * emitted until the next plan arrives.
     */
    private fun render(plan: Plan): Flow<RetryEvent> =
        when (plan) {
            is Plan.Idle, is Plan.Cancelled -> flowOf(RetryEvent.Status(null))

            is Plan.Stopped -> flowOf(RetryEvent.Status(TurnErrorStatus.Terminal(plan.detail, permanent = false)))

            // A retry attempt is in flight: show the retrying status.
            is Plan.Attempting -> flowOf(RetryEvent.Status(TurnErrorStatus.Retrying))

            is Plan.Fire ->
                flow {
                    // The fire event comes before the Retrying status, so consumers see the
                    // request before the status change.
                    emit(RetryEvent.FireAttempt(plan.initiator))
                    emit(RetryEvent.Status(TurnErrorStatus.Retrying))
                }

            is Plan.Countdown ->
                flow {
                    // Example: seconds 3 emits Counting 3, 2 and 1 one second apart, then fires
                    // after the last delay. A value of 0 or less fires at once.
                    var remaining = plan.seconds
                    while (remaining > 0) {
                        emit(RetryEvent.Status(TurnErrorStatus.Counting(plan.detail, remaining)))
                        // A plan change while suspended here cancels the flow, so no fire is
                        // emitted.
                        delay(1.seconds)
                        remaining--
                    }
                    // The ladder turns this countdown into Fire(AUTOMATIC), whose render emits
                    // the fire.
                    inputs.tryEmit(Signal.CountdownElapsed(plan))
                }

            is Plan.Terminal -> flowOf(RetryEvent.Status(TurnErrorStatus.Terminal(plan.detail, plan.permanent)))
        }

    companion object {
        // +10s, +30s, +60s.
        private val DEFAULT_BACKOFF_SECONDS = listOf(10, 30, 60)
        /**
         * Used as the failure detail when lateness schedules a retry, since no journal failure
         * detail exists.
         */
        private val LATE_MESSAGE = UiText.Resource("chat.status.agentStoppedResponding")
        /**
         * Used when Stop or settling applies to a plan that has no failure detail of its own.
         */
        private val STOPPED_MESSAGE = UiText.Resource("chat.status.autoRetryStopped")
    }
}
