/*
 * Passes each quote string a flow emits to the prompt controller to be appended, so a quote flow
 * can feed the prompt directly.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import com.welterex.neo.frontend.chat.presentation.component.prompt.PromptController

import kotlinx.coroutines.flow.FlowCollector

/** Appends each collected quote to the prompt. */
internal class QuoteCollector(
    private val promptController: PromptController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) = promptController.appendQuote(value)
}
