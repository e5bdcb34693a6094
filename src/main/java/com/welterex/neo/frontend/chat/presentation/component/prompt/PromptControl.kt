/*
 * Defines five states without data, and the slot shows exactly one of them.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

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
