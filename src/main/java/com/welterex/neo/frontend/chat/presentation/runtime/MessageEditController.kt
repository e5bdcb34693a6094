/*
 * Runs the edit lane in two steps over the shared draft store and projection. `beginEdit` latches
 * a target after local guards, and `applyEdit` turns that latch into a submission and sends it to
 * the engine. The draft store records each step: the latch, the submission, and then exactly one
 * of accept, reject or withdraw. `refuse` is the single path that both drops a submission and
 * writes the error state. `applyEdit` only proceeds when the `SubmitEdit` dispatch yields a
 * submission for the slot.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.presentation.draft.DraftCommand
import com.welterex.neo.frontend.chat.presentation.draft.DraftSlot
import com.welterex.neo.frontend.chat.presentation.draft.DraftStore
import com.welterex.neo.frontend.chat.presentation.draft.state.EditKey
import com.welterex.neo.frontend.chat.presentation.draft.state.EditSubmission
import com.welterex.neo.frontend.chat.presentation.draft.submittedEdit
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.Engine
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.edit.EditOutcome
import com.welterex.neo.plugin.engine.core.edit.EditRejectReason
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/**
 * The edit lane of an attached session: latching a rewrite target and submitting it to the
 * engine. It enforces the runtime guards from the projection (no edit while a turn runs or the
 * session is gone) and only targets a message the chat lane has loaded, and only one earlier
 * than an already latched edit.
 *
 * @property projection the ViewModel's read model; the edit guards are read from it and the
 * error state is written to it here
 * @property draftStore the shared-draft coordinator owning the edit lane
 * @property editableSlot the started slot the edit lane addresses
 * @property stopRetry stops a pending retry before an edit begins
 * @property resetRetry resets the retry state after an accepted edit
 * @property logFailure reports an engine-call exception
 */
internal class MessageEditController(
    private val projection: MutableStateFlow<ChatProjection>,
    private val draftStore: DraftStore,
    private val editableSlot: () -> DraftSlot.Started?,
    private val stopRetry: () -> Unit,
    private val resetRetry: () -> Unit,
    private val logFailure: (Throwable) -> Unit
) {

    /** `true` while a rewrite target is latched. */
    fun isEditing(): Boolean = editableSlot()?.let { draftStore.current(it).edit != null } == true

    /**
     * Latches the user message [messageKey] as the edit target, seeding the input with its text.
     * Ignored when the runtime isn't ready, an edit is being submitted, the message isn't loaded,
     * or the target isn't earlier than the latched edit.
     */
    fun beginEdit(messageKey: String) {
        // Without a started slot there is no edit lane, so the call is ignored.
        val slot = editableSlot() ?: return
        val state = projection.value
        val pendingEdit = draftStore.current(slot).edit
        // This also blocks a new latch while a submission is in flight, because `editAvailable`
        // rejects a pending edit whose `submitting` is true.
        if (!editAvailable(state.chat.runtime, pendingEdit)) return
        // Only a loaded user message qualifies; an assistant element's key or an unloaded id
        // yields null.
        val message = userMessage(state.chat.elements, messageKey) ?: return
        // This is null both when nothing is latched and when the latched message is no longer
        // loaded, so either case accepts any loaded target. For example, with a latch whose range
        // starts at 10, a message starting at 7 replaces it, while 10 or 12 is ignored.
        val currentEdit = pendingEdit?.target(state.chat.elements)
        // Only an earlier target may supersede a latch, so a latched rewrite can never be
        // retargeted to the same or a later message.
        if (currentEdit != null && message.sequenceRange.first >= currentEdit.sequenceRange.first) return
        // A pending retry must not fire into the edit.
        stopRetry()
        // The revision is built from the message's own segments, so the input starts with the
        // original text.
        draftStore.dispatch(
            DraftCommand.FromMessageEdit.BeginEdit(
                slot = slot,
                key = EditKey(messageKey),
                prompt = Prompt.of(message.segments),
            )
        )
    }

    /**
     * Abandons the open rewrite without touching the chat.
     */
    fun cancelEdit() {
        // Cancelling skips the runtime guards, so it works even while a turn runs.
        val slot = editableSlot() ?: return
        draftStore.dispatch(DraftCommand.FromMessageEdit.CancelEdit(slot))
    }

    /**
     * Submits [prompt] as the rewrite of the latched message. On acceptance resets the retry
     * state and accepts the edit; refusals and failures are surfaced in the error state, and
     * cancellation withdraws the submission.
     */
    suspend fun applyEdit(engine: Engine, prompt: Prompt) {
        val slot = editableSlot() ?: return
        // When `submittedEdit` yields no submission, the method returns before clearing the error
        // state or calling the engine.
        val submission = draftStore.dispatch(
            DraftCommand.FromMessageEdit.SubmitEdit(slot = slot, prompt = prompt)
        ).submittedEdit(slot) ?: return
        // This clears the previous error first, so a stale message never sits beside this
        // submission's outcome.
        projection.update { it.copy(error = null) }
        // One snapshot, taken after clearing, feeds both the runtime guard and the target lookup.
        val state = projection.value.chat
        // Refuse locally while a turn runs or the session died, before the engine is called.
        editRefusal(state.runtime)?.let { reason ->
            refuse(slot, submission, editRefusalMessage(reason))
            return
        }
        // The key is resolved again at submit time; a message unloaded since latching is refused
        // as `UnknownSequence` without an engine call.
        val target = submission.key.target(state.elements) ?: run {
            refuse(slot, submission, editRefusalMessage(EditRejectReason.UnknownSequence))
            return
        }
        val outcome = try {
            // The engine addresses the rewrite by the first sequence number of the target's range.
            engine.edit(target.sequenceRange.first, prompt)
        } catch (cause: CancellationException) {
            draftStore.dispatch(
                DraftCommand.FromMessageEdit.WithdrawEdit(
                    slot = slot,
                    submission = submission
                )
            )
            throw cause
        } catch (cause: Throwable) {
            // Any other exception is logged and reported as a generic edit failure.
            logFailure(cause)
            refuse(
                slot = slot,
                submission = submission,
                error = EDIT_FAILED_ERROR
            )
            return
        }
        when (outcome) {
            is EditOutcome.Rejected ->
                refuse(slot, submission, editRefusalMessage(outcome.reason))

            EditOutcome.Accepted -> {
                // Retry state is reset before the draft store records the acceptance.
                resetRetry()
                draftStore.dispatch(DraftCommand.FromMessageEdit.AcceptEdit(slot, submission))
            }
        }
    }

    /**
     * Drops the submitted edit and surfaces [error] in the chat error state.
     */
    private fun refuse(slot: DraftSlot.Started, submission: EditSubmission, error: UiText) {
        // The submission is dropped from the draft before the error is published.
        draftStore.dispatch(
            DraftCommand.FromMessageEdit.RejectEdit(slot = slot, submission = submission)
        )
        projection.update { it.copy(error = ErrorUiState(error)) }
    }

    private companion object {
        val EDIT_TURN_RUNNING_ERROR = UiText.Resource("chat.title.editTurnRunning")

        val EDIT_UNKNOWN_MESSAGE_ERROR = UiText.Resource("chat.title.editMessageGone")

        val EDIT_FAILED_ERROR = UiText.Resource("chat.title.editFailed")

        /**
         * The runtime condition, if any, that forbids an edit: a failed session, or any state
         * other than ready.
         */
        fun editRefusal(runtime: RuntimeState): EditRejectReason? = when {
            // Failure is checked first because a failed runtime is also not `Ready`; the order
            // makes it report `SessionDead` rather than `TurnRunning`.
            runtime.isFailure -> EditRejectReason.SessionDead
            runtime != RuntimeState.Ready -> EditRejectReason.TurnRunning
            else -> null
        }

        /**
         * The `when` is exhaustive, so every new rejection reason needs a message here.
         */
        fun editRefusalMessage(reason: EditRejectReason): UiText = when (reason) {
            EditRejectReason.SessionDead -> SESSION_ENDED_ERROR
            EditRejectReason.TurnRunning -> EDIT_TURN_RUNNING_ERROR
            EditRejectReason.UnknownSequence -> EDIT_UNKNOWN_MESSAGE_ERROR
        }
    }
}
