/*
 * Fixed test tags for the chat prompt's input and its send, queue, stop, continue and cancelling
 * controls.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

object ChatPromptTestTags {
    const val INPUT = "chat-prompt-input"
    const val SEND = "chat-prompt-send"
    const val ADD_TO_QUEUE = "chat-prompt-add-to-queue"
    const val STOP = "chat-prompt-stop"
    const val CONTINUE = "chat-prompt-continue"
    const val CANCELLING = "chat-prompt-cancelling"
}
