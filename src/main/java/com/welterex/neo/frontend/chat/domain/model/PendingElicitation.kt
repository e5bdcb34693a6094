/*
 * Holds one elicitation request awaiting the user, together with the deferred its generator waits
 * on. Whichever of answer or decline completes that deferred first wins, and the other returns
 * false.
 */
package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.host.ElicitationRequest

import kotlinx.coroutines.CompletableDeferred

/**
 * An elicitation request waiting for the user, with the answer/decline that
 * resume the waiting generator.
 */
class PendingElicitation(
    val requestId: String,
    val request: ElicitationRequest,
    private val reply: CompletableDeferred<ElicitationAnswer>,
) {
    /**
     * Completes the waiting generator with an [ElicitationAnswer.Accepted].
     * Returns `true` when this call resolved the request; `false` when it had
     * already resolved (`reply` is complete-once). A call with any required
     * field missing from [picks] is refused (returns `false`, reply untouched)
     * rather than emitting an [ElicitationAnswer.Accepted] with a required
     * field absent.
     */
    fun answer(picks: Map<String, ElicitationPick>): Boolean {
        // A request with no required fields passes vacuously, so an empty picks map is accepted.
        // Picks whose ids are not among the fields are not checked.
        val requiredFieldsCovered = request.fields
            .filter { field -> field.required }
            .all { field -> picks.containsKey(field.id) }
        // The && short-circuits, so a refused answer never touches reply, and later answer or
        // decline calls can still resolve it.
        return requiredFieldsCovered && reply.complete(ElicitationAnswer.Accepted(picks))
    }

    /**
     * Completes the waiting generator with [ElicitationAnswer.Declined].
     * Returns `true` when this call resolved the request.
     */
    fun decline(): Boolean = reply.complete(ElicitationAnswer.Declined)
}
