/*
 * Bridges suspending elicitation calls to UI state. `elicit` adds a `PendingElicitation` to the
 * pending map, adds its fields to the answers state and then suspends on a `CompletableDeferred`.
 * UI actions rewrite `ElicitationAnswers` against the asked fields, which are recomputed from the
 * current pending map each time. `answer`, `submit` and `skip` finish deferreds through
 * `PendingElicitation` and drop the entries. Telemetry events are correlated by tool call id and
 * request id.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.frontend.chat.domain.model.AskedField
import com.welterex.neo.frontend.chat.domain.model.ChatElicitations
import com.welterex.neo.frontend.chat.domain.model.ElicitationAnswers
import com.welterex.neo.frontend.chat.domain.model.PendingElicitation
import com.welterex.neo.frontend.chat.domain.model.askedFields
import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.host.ElicitationRequest
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetryValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * UI-side host for elicitation requests. Open requests and the user's in-progress answers are
 * exposed as state flows; [elicit] suspends until the request is answered, declined or withdrawn.
 */
class UiElicitationHost(
    private val chat: ChatCorrelation,
    private val telemetry: TelemetryRecorder,
) : ChatElicitations {
    /**
     * Keyed by request id. Entries are added by `elicit` and removed by `answer`, `skip` and the
     * `finally` block in `elicit`.
     */
    private val mutablePending = MutableStateFlow<Map<String, PendingElicitation>>(emptyMap())
    override val pending: StateFlow<Map<String, PendingElicitation>> = mutablePending.asStateFlow()
    private val mutableAnswers = MutableStateFlow(ElicitationAnswers())
    override val answers: StateFlow<ElicitationAnswers> = mutableAnswers.asStateFlow()

    override fun answer(requestId: String, picks: Map<String, ElicitationPick>) {
        // Unknown or already removed ids are ignored.
        val pending = mutablePending.value[requestId] ?: return
        // When `pending.answer` returns false, the entry stays pending and can be answered again.
        if (pending.answer(picks)) mutablePending.update { it - requestId }
    }

    override fun selectOption(value: String) {
        updateAnswers { answers, asked -> answers.select(asked, value) }
    }

    override fun startText() {
        updateAnswers { answers, asked -> answers.startTyping(asked) }
    }

    override fun editText(text: String) {
        updateAnswers { answers, asked -> answers.editText(asked, text) }
    }

    override fun submitText() {
        val asked = mutablePending.value.askedFields()
        // The position is read before `submitText` runs, since that step may move it. For example,
        // with three asked fields, only a text submitted at index 2 can lead to the automatic
        // submit below.
        val onLast = mutableAnswers.value.within(asked).position(asked) == asked.lastIndex
        updateAnswers { answers, it -> answers.submitText(it) }
        // Submits only if every asked field is ready after the last field's text is taken.
        if (onLast && mutableAnswers.value.ready(asked)) submit()
    }

    override fun moveTo(position: Int) {
        updateAnswers { answers, asked -> answers.moveTo(asked, position) }
    }

    override fun submit() {
        val submission = mutableAnswers.value.submit(mutablePending.value.askedFields())
        // Each request in the submission is routed through `answer`, so a request leaves the
        // pending map only when its pick set is accepted.
        submission.picks.forEach { (requestId, picks) -> answer(requestId, picks) }
        // Written after the picks are dispatched. The value was computed from the asked fields
        // before any removal.
        mutableAnswers.value = submission.answers
    }

    override fun skip() {
        // Snapshot first, so only the requests declined here are removed from the map.
        val skipped = mutablePending.value
        skipped.values.forEach(PendingElicitation::decline)
        mutablePending.update { it - skipped.keys }
        // Recomputed against the fields still asked after the removal.
        updateAnswers { answers, asked -> answers.within(asked) }
    }

    private fun updateAnswers(step: (ElicitationAnswers, List<AskedField>) -> ElicitationAnswers) {
        // The asked fields always come from the pending map at call time, so callers must update
        // the map before the step that relies on it.
        mutableAnswers.value = step(mutableAnswers.value, mutablePending.value.askedFields())
    }

    override suspend fun elicit(requestId: String, request: ElicitationRequest): ElicitationAnswer {
        val reply = CompletableDeferred<ElicitationAnswer>()
        val pending = PendingElicitation(requestId, request, reply)
        val toolCallId = request.toolCallId?.value
        // Registered before `ask` so that the asked fields include this request.
        mutablePending.update { it + (requestId to pending) }
        updateAnswers { answers, asked -> answers.ask(asked, requestId) }
        record(requestId, toolCallId, TelemetryEventName.ELICITATION_OFFERED, OccurrenceKind.SYSTEM_FACT)
        val answer = try {
            try {
                reply.await()
            } catch (error: Throwable) {
                // The request ended without a user decision.
                record(
                    requestId,
                    toolCallId,
                    TelemetryEventName.ELICITATION_DECIDED,
                    OccurrenceKind.SYSTEM_FACT,
                    mapOf(RESOLVER_KEY to TelemetryValue.Text(WITHDRAWN_RESOLVER)),
                )
                throw error
            }
        } finally {
            // Runs on every exit, including cancellation. Removing a key that `answer` already
            // dropped changes nothing.
            mutablePending.update { it - requestId }
        }
        // Reached only when `await` returned normally, so this event is recorded as a user action.
        record(requestId, toolCallId, TelemetryEventName.ELICITATION_DECIDED, OccurrenceKind.USER_ACTION)
        return answer
    }

    private fun record(
        requestId: String,
        toolCallId: String?,
        name: TelemetryEventName,
        kind: OccurrenceKind,
        subject: Map<String, TelemetryValue> = emptyMap(),
    ) {
        telemetry.record(
            name = name,
            kind = kind,
            correlation = chat.correlation(toolCallId = toolCallId, requestId = requestId),
            subject = subject,
        )
    }

    private companion object {
        const val RESOLVER_KEY = "resolver"
        const val WITHDRAWN_RESOLVER = "withdrawn"
    }
}
