/*
 * Suspends until the host produces an answer for the given requestId.
 */
package com.welterex.neo.plugin.engine.api.host

interface ElicitationHost {
    suspend fun elicit(requestId: String, request: ElicitationRequest): ElicitationAnswer
}
