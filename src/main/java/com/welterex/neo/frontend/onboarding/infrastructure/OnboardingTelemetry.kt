/*
 * Turns pairs of onboarding states into lifecycle telemetry events, keeping one open run record
 * between calls as its only state. Each transition first closes a run that changed, then opens a
 * record for the new run if needed, then emits step completions and the finish event. Every event
 * of a run carries the same random request id as its correlation. Calls are serialized by a lock,
 * and the before/after comparison assumes transitions arrive in the order they happened.
 */
package com.welterex.neo.frontend.onboarding.infrastructure

import com.welterex.neo.frontend.onboarding.domain.model.OnboardingRun
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingState
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingStatus
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetryValue
import java.util.UUID

/**
 * Records the onboarding lifecycle facts, driven only by observing the reduced
 * [OnboardingState]: a step that did not become DONE never emits `step_completed`.
 *
 * One [OpenRun] per onboarding run (anchored to [OnboardingRun]), all events sharing the
 * run's request id. `onboarding_started` is recorded the first time a run appears; each distinct
 * DONE step emits `onboarding_step_completed` (deduped for the run); `onboarding_finished` closes
 * exactly once on `Finished`; a run that disappears or is replaced unfinished emits
 * `onboarding_abandoned`. The facts compare the before/after state surrounding each transition.
 *
 * `agentKind` is always [MANAGED] on the finished event.
 */
class OnboardingTelemetry(
    private val recorder: TelemetryRecorder,
    private val planKind: (OnboardingState) -> OnboardingPlanKind?,
) {
    // The run currently being emitted facts for, plus the steps whose `step_completed` has fired
    // and whether `finished` was already emitted.
    private class OpenRun(val run: OnboardingRun, val requestId: String) {
        /**
         * Without this set, a step that leaves doneSteps and later returns would be reported again
         * in the same run.
         */
        val recorded = mutableSetOf<StepId>()
        /**
         * Once true, later transitions of the same run emit nothing, and replacing the run is not
         * treated as abandonment.
         */
        var ended: Boolean = false
    }

    private var open: OpenRun? = null

    /**
     * Handle one transition: [before] -> [after] may emit `abandoned` for a run that moved on
     * unfinished, `started` for a new run, a `step_completed` per newly-DONE step, and
     * `finished` once on `Finished`.
     */
    @Synchronized
    fun transitioned(before: OnboardingState, after: OnboardingState) {
        val current = open

        // A run that disappeared or was replaced before it finished is abandoned.
        if (current != null && current.run != after.run) {
            if (!current.ended) {
                record(
                    current,
                    TelemetryEventName.ONBOARDING_ABANDONED,
                    mapOf(STEP to step(before)),
                )
            }
            // Cleared so the code below opens a fresh record, with a new request id, for the run
            // in after.
            open = null
        }

        // When after has no run there is nothing more to record; a run closed just above stays
        // closed.
        val activeRun = after.run ?: return
        // The open record is reused when it matches after.run; otherwise started is recorded
        // before any step or finish of the new run.
        val run = open ?: OpenRun(activeRun, requestId = UUID.randomUUID().toString()).also { fresh ->
            open = fresh
            record(fresh, TelemetryEventName.ONBOARDING_STARTED, mapOf(CASE to text(activeRun.case.name.lowercase())))
        }
        if (run.ended) return

        // Emit `step_completed` for each step that became DONE this transition (once per run).
        StepId.entries
            .filter { it in (after.doneSteps - before.doneSteps) && run.recorded.add(it) }
            .forEach { step ->
                val extra =
                    if (step == StepId.PLAN) mapOf(PLAN_KIND to kind(after)) else emptyMap()
                // Only steps in after.doneSteps and not in before.doneSteps count, so a step
                // already done in before is never reported. The PLAN step also carries the plan
                // kind.
                record(
                    run,
                    TelemetryEventName.ONBOARDING_STEP_COMPLETED,
                    mapOf(STEP to text(step.wire)) + extra,
                )
            }

        // Finished closes the run exactly once.
        if (after.status is com.welterex.neo.frontend.onboarding.domain.model.OnboardingStatus.Finished) {
            // Set before recording, so a Finished status seen again on the same run returns at the
            // ended check instead of emitting finished twice.
            run.ended = true
            record(
                run,
                TelemetryEventName.ONBOARDING_FINISHED,
                mapOf(AGENT_KIND to text(MANAGED), PLAN_KIND to kind(after)),
            )
        }
    }

    /**
     * Uses the current step when the status is Step, otherwise falls back to account; a run
     * abandoned from any other status is logged with step account.
     */
    private fun step(state: OnboardingState): TelemetryValue =
        text((state.status as? OnboardingStatus.Step)?.current?.wire ?: StepId.ACCOUNT.wire)

    /**
     * An exception thrown by the classifier is caught, and a null or failed result becomes Unknown
     * instead of failing the transition.
     */
    private fun kind(state: OnboardingState): TelemetryValue =
        runCatching { planKind(state) }.getOrNull()?.let { text(it.wire) } ?: TelemetryValue.Unknown

    private fun record(
        run: OpenRun,
        name: TelemetryEventName,
        subject: Map<String, TelemetryValue>,
    ) {
        // Every event is a system fact correlated only by the run's request id.
        recorder.record(
            name = name,
            kind = OccurrenceKind.SYSTEM_FACT,
            correlation = EventCorrelation(requestId = run.requestId),
            subject = subject,
        )
    }

    private fun text(value: String): TelemetryValue.Text = TelemetryValue.Text(value)

    /**
     * Wire names are the enum names lowercased, so PLAN becomes plan.
     */
    private val StepId.wire: String get() = name.lowercase()

    private companion object {
        // Event subject keys and values.
        const val CASE = "case"
        const val STEP = "step"
        const val AGENT_KIND = "agentKind"
        const val PLAN_KIND = "planKind"
        const val MANAGED = "managed"
    }
}
