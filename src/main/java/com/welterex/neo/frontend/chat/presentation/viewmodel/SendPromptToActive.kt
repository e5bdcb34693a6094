/*
 * Sends a prompt through the active runtime's chat by committing the current edit and sending.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.plugin.engine.api.model.Prompt

private suspend fun sendPromptToActive(active: ChatRuntime, prompt: Prompt) {
    active.chat.commitEditAndSend(prompt)
}
