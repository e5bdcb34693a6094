package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.host.ElicitationHost
import com.welterex.neo.plugin.engine.api.host.ElicitationPick

import kotlinx.coroutines.flow.StateFlow

/**
 * The chat-scoped elicitation queue: the agent's questions awaiting the user,
 * together with the in-progress answers and the interaction methods that
 * edit and commit them.
 */
interface ChatElicitations : ElicitationHost {
    /** Pending elicitations awaiting the user, keyed by request id. */
    val pending: StateFlow<Map<String, PendingElicitation>>

    /** The in-progress answers. */
    val answers: StateFlow<ElicitationAnswers>

    /** Commits [picks] for the elicitation [requestId]. */
    fun answer(
        requestId: String,
        picks: Map<String, ElicitationPick>,
    )

    /** Selects [value] on the viewed question. */
    fun selectOption(value: String)

    /** Opens a free-text edit on the viewed question. */
    fun startText()

    /** Replaces the open free-text edit's text. */
    fun editText(text: String)

    /** Commits the open free-text edit. */
    fun submitText()

    /** Moves the view to [position]. */
    fun moveTo(position: Int)

    /** Submits the viewed question's answer. */
    fun submit()

    /** Skips the viewed question. */
    fun skip()
}
