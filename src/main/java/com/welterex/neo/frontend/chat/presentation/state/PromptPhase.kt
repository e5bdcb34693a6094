/*
 * Defines three prompt turn phases; PromptUiState starts its phase at Idle.
 */
package com.welterex.neo.frontend.chat.presentation.state

/** Turn phase of the prompt, kept apart from the busy-UI flag. */
enum class PromptPhase {
    Idle,
    Busy,
    Held,
}
