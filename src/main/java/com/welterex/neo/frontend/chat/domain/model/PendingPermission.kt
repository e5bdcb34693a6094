/*
 * Pairs a permission request with the deferred that the asking side awaits; answering completes
 * that deferred with the chosen option.
 */
package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.host.PermissionDecision
import com.welterex.neo.plugin.engine.api.host.PermissionRequest
import kotlinx.coroutines.CompletableDeferred

/**
 * A permission request waiting for the user's answer.
 */
class PendingPermission(
    val request: PermissionRequest,
    private val decision: CompletableDeferred<PermissionDecision>
) {
    /**
     * A deferred completes only once, so later calls return false and are ignored; only the first
     * answer counts.
     */
    fun answer(optionId: String) {
        decision.complete(PermissionDecision.Selected(optionId))
    }
}
