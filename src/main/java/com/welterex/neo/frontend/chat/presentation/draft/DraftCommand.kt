/*
 * Models every request to change the current draft slot or its contents as one sealed hierarchy,
 * grouped by where the request comes from: editor typing, message send, slot binding and message
 * editing. Each variant fixes its ReseedPolicy as a constant, so code that matches on a command
 * learns both the change and the reseed policy from the command alone. DropAll, Show, BeginEdit,
 * AcceptEdit, RejectEdit and CancelEdit use WhenShownChanges; every other variant uses Never.
 */
package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.draft.editor.ReseedPolicy
import com.welterex.neo.frontend.chat.presentation.draft.state.EditKey
import com.welterex.neo.frontend.chat.presentation.draft.state.EditSubmission
import com.welterex.neo.frontend.chat.presentation.state.EditorGeneration
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.ChatId

/**
 * A command to change which [DraftSlot] is current and/or its contents.
 *
 * Each command declares the [ReseedPolicy] its resulting transition applies to the editor.
 */
sealed interface DraftCommand {
    /**
     * Each variant overrides this with a constant rather than taking it as a constructor value, so
     * two commands of the same variant always carry the same policy.
     */
    val reseed: ReseedPolicy

    /** An edit gesture on the live editor. */
    sealed interface FromEditor : DraftCommand {
        /**
         * The prompt may be null, so typing can yield an empty or cleared draft; generation marks
         * which editor value the prompt was read from.
         */
        data class TypePrompt(
            val prompt: Prompt?,
            /** Generation of the editor value the user just typed. */
            val generation: EditorGeneration,
        ) : FromEditor {
            override val reseed = ReseedPolicy.Never
        }
    }

    /**
     * A user message was submitted.
     *
     * Carries no [Prompt].
     */
    sealed interface FromSend : DraftCommand {
        /**
         * A data object with no properties, so every ClearAfterSend is the same instance and
         * compares equal.
         */
        data object ClearAfterSend : FromSend {
            override val reseed = ReseedPolicy.Never
        }
    }

    /** Draft-slot switch gestures. */
    sealed interface FromBinding : DraftCommand {
        /**
         * Takes no arguments, unlike DropClosed, which is given the set of chats to keep in view.
         */
        data object DropAll : FromBinding {
            override val reseed = ReseedPolicy.WhenShownChanges
        }

        /**
         * Identifies the chat by ChatId alone, not by a DraftSlot.
         */
        data class Promote(val chatId: ChatId) : FromBinding {
            override val reseed = ReseedPolicy.Never
        }

        /**
         * The type allows an empty openChats set.
         */
        data class DropClosed(val openChats: Set<ChatId>) : FromBinding {
            override val reseed = ReseedPolicy.Never
        }

        /**
         * Carries the target DraftSlot itself rather than a ChatId.
         */
        data class Show(val slot: DraftSlot) : FromBinding {
            override val reseed = ReseedPolicy.WhenShownChanges
        }
    }

    /**
     * Edit-mode gestures. Each names the DraftSlot it was issued from.
     */
    sealed interface FromMessageEdit : DraftCommand {
        /**
         * Typed as DraftSlot.Started, so an edit-mode command can only be built for a slot of that
         * subtype.
         */
        val slot: DraftSlot.Started

        /**
         * Open the edit for [key].
         *
         * Carries also the message's current [prompt].
         */
        data class BeginEdit(
            override val slot: DraftSlot.Started,
            val key: EditKey,
            val prompt: Prompt?,
        ) : FromMessageEdit { override val reseed = ReseedPolicy.WhenShownChanges }

        /** A Submit gesture carrying the submitted [prompt]. */
        data class SubmitEdit(
            override val slot: DraftSlot.Started,
            val prompt: Prompt,
        ) : FromMessageEdit { override val reseed = ReseedPolicy.Never }

        /** Withdraws the edit's [submission]. */
        data class WithdrawEdit(
            override val slot: DraftSlot.Started,
            val submission: EditSubmission,
        ) : FromMessageEdit { override val reseed = ReseedPolicy.Never }

        /** The submitted edit was accepted. */
        data class AcceptEdit(
            override val slot: DraftSlot.Started,
            val submission: EditSubmission,
        ) : FromMessageEdit { override val reseed = ReseedPolicy.WhenShownChanges }

        /** The submitted edit was rejected. */
        data class RejectEdit(
            override val slot: DraftSlot.Started,
            val submission: EditSubmission,
        ) : FromMessageEdit { override val reseed = ReseedPolicy.WhenShownChanges }

        /** Cancels the edit in [slot]. */
        data class CancelEdit(
            override val slot: DraftSlot.Started,
        ) : FromMessageEdit { override val reseed = ReseedPolicy.WhenShownChanges }
    }
}
