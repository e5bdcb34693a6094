/*
 * Defines five states without data, and the slot shows exactly one of them.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import com.welterex.neo.frontend.chat.presentation.state.PromptPhase

/**
 * What the send/stop slot should render.
 */
enum class PromptControl {
    Send,

    AddToQueue,

    Stop,

    Continue,

    Cancelling,
}

// Maps the prompt phase and the draft, cancel and edit flags to one send-slot control: cancelling
// wins over every phase, and a blank draft picks Stop or Continue.
/** Resolves the single affordance the prompt's send slot shows from the controller phase. */
internal fun resolvePromptControl(
    phase: PromptPhase,
    draftIsBlank: Boolean,
    isCancelling: Boolean,
    isEditingMessage: Boolean = false,
): PromptControl = when {
    isCancelling -> PromptControl.Cancelling
    else -> when (phase) {
        PromptPhase.Idle -> PromptControl.Send
        PromptPhase.Busy -> if (draftIsBlank) PromptControl.Stop else PromptControl.AddToQueue
        // While in an edit, Held shows Send even when the draft is blank.
        PromptPhase.Held -> if (draftIsBlank && !isEditingMessage) {
            PromptControl.Continue
        } else {
            PromptControl.Send
        }
    }
}
