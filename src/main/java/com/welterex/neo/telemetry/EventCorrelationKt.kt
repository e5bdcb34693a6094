/*
 * Validates an event's correlation identifiers, rejecting any that is present but blank.
 */
@file:JvmName("EventCorrelationKt")

package com.welterex.neo.telemetry

/** Every event states what it declared. */
internal fun EventCorrelation.requireStated() {
    val stated = listOfNotNull(
        chatOpeningId,
        conversationId,
        agentTurnId,
        repeatedTurnId,
        toolCallId,
        requestId,
        workspaceId,
    )
    // Nulls were dropped above, so "" or "  " throws IllegalArgumentException while an absent
    // identifier passes.
    require(stated.none { it.isBlank() }) {
        "An identifier that does not apply is omitted, not blank"
    }
}
