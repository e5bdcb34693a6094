/*
 * Turns an optional chat runtime into one flow of pending permissions, elicitations and
 * elicitation answers for the view.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.domain.model.ElicitationAnswers
import com.welterex.neo.frontend.chat.domain.model.PendingElicitation
import com.welterex.neo.frontend.chat.domain.model.PendingPermission
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Side-prompts awaiting the user — permission and elicitation requests in flight, plus the
 * elicitation answers gathered so far.
 */
data class PendingInteractions(
    val permissions: Map<String, PendingPermission> = emptyMap(),
    val elicitations: Map<String, PendingElicitation> = emptyMap(),
    val answers: ElicitationAnswers = ElicitationAnswers()
)

/** Flatten the three independent pending-state flows into a single value for the view. */
internal fun ChatRuntime?.pendingInteractions(): Flow<PendingInteractions> =
    if (this == null) {
        // With no runtime, a single empty value is emitted, so the view still gets a state.
        flowOf(PendingInteractions())
    } else {
        // combine emits only once all three flows have emitted, then again whenever any of them
        // changes.
        combine(
            pendingPermissions,
            pendingElicitations,
            elicitationAnswers,
        ) { permissions, elicitations, answers ->
            PendingInteractions(permissions, elicitations, answers)
        }
    }
