package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.domain.model.ElicitationAnswers
import com.welterex.neo.frontend.chat.domain.model.PendingElicitation
import com.welterex.neo.frontend.chat.domain.model.PendingPermission

/**
 * Side-prompts awaiting the user — permission and elicitation requests in flight, plus the
 * elicitation answers gathered so far.
 */
data class PendingInteractions(
    val permissions: Map<String, PendingPermission> = emptyMap(),
    val elicitations: Map<String, PendingElicitation> = emptyMap(),
    val answers: ElicitationAnswers = ElicitationAnswers()
)
