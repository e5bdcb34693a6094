/*
 * Passes each mention a flow emits to the prompt controller for insertion, so a mention flow can
 * be collected directly into the prompt.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import com.welterex.neo.frontend.chat.presentation.component.prompt.PromptController
import com.welterex.neo.plugin.engine.api.model.MessageMention

import kotlinx.coroutines.flow.FlowCollector

/** Inserts each collected mention into the prompt. */
internal class MentionCollector(
    private val promptController: PromptController,
) : FlowCollector<MessageMention> {
    override suspend fun emit(value: MessageMention) = promptController.insertMention(value)
}
