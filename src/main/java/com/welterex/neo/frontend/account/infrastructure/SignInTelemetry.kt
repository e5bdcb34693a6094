/*
 * Pairs a sign-in request event with its completion event through one shared open request held in
 * an atomic reference. requested creates and stores the request, completed maps a session status
 * to an outcome, and complete removes the request so each request gets at most one completion.
 */
package com.welterex.neo.frontend.account.infrastructure

import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignOutReason
import com.welterex.neo.frontend.chat.infrastructure.measuredSince
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Records the account sign-in requested / completed events.
 *
 * Request and completion carry the same request id. The duration of the
 * completion is measured from the request on the monotonic clock.
 */
class SignInTelemetry(private val recorder: TelemetryRecorder) {

    /** The open sign-in request, surviving from `requested` to `completed`. */
    private class OpenRequest(val id: String, val startedAt: TimeMark)

    /**
     * Holds at most one request; calling requested again before completion replaces the earlier
     * one, whose completion is then never recorded.
     */
    private val open = AtomicReference<OpenRequest?>(null)

    /** Opens a user-action sign-in request and records it. */
    fun requested() {
        /**
         * A fresh random id per request is what correlates the two events.
         */
        val request = OpenRequest(id = UUID.randomUUID().toString(), startedAt = TimeSource.Monotonic.markNow())
        open.set(request)
        record(TelemetryEventName.ACCOUNT_SIGN_IN_REQUESTED, OccurrenceKind.USER_ACTION, request, outcome = null)
    }

    /**
     * Close the open request from the resulting [status] snapshot. SignedIn
     * succeeds, a failed sign-in fails, any other SignedOut reason is cancelled.
     * SigningIn leaves the request open.
     */
    fun completed(status: SessionStatus) {
        // As an expression this when must cover every status and reason, so a new one needs a
        // mapping here; a failure's detail is its class name, or the category name when the class
        // has no simple name.
        val outcome: EventOutcome = when (status) {
            is SessionStatus.SignedIn -> EventOutcome.Succeeded()
            is SessionStatus.SignedOut -> when (val reason = status.reason) {
                is SignOutReason.SignInFailed -> EventOutcome.Failed(
                    category = reason.failure.category,
                    detail = reason.failure::class.simpleName ?: reason.failure.category.name,
                )
                SignOutReason.NeverSignedIn,
                SignOutReason.SessionExpired,
                SignOutReason.UserSignedOut,
                -> EventOutcome.Cancelled()
            }
            is SessionStatus.SigningIn -> return // not a terminal status; nothing to complete
        }
        complete(outcome)
    }

    private fun complete(outcome: EventOutcome) {
        // getAndSet reads and clears in one step, so of two racing completions only one records
        // the event.
        val request = open.getAndSet(null) ?: return // no open request → nothing to close
        record(TelemetryEventName.ACCOUNT_SIGN_IN_COMPLETED, OccurrenceKind.SYSTEM_FACT, request, outcome)
    }

    private fun record(
        name: TelemetryEventName,
        kind: OccurrenceKind,
        request: OpenRequest,
        outcome: EventOutcome?,
    ) {
        // The request event has no outcome and therefore no duration; the completion's duration
        // comes from measuredSince with the outcome and the request's start mark.
        recorder.record(
            name = name,
            kind = kind,
            correlation = EventCorrelation(requestId = request.id),
            outcome = outcome?.measuredSince(request.startedAt),
        )
    }
}
