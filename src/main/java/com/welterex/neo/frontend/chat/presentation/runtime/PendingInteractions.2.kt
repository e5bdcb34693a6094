/*
 * Turns an optional chat runtime into one flow of pending permissions, elicitations and
 * elicitation answers for the view.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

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
