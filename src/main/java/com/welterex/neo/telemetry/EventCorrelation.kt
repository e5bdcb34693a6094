package com.welterex.neo.telemetry

/**
 * Identifiers that join one event to others.
 *
 * Absence means "not applicable to this event". A present identifier is never blank.
 */
data class EventCorrelation(
    val chatOpeningId: String? = null,
    val conversationId: String? = null,
    val agentTurnId: String? = null,
    val repeatedTurnId: String? = null,
    val toolCallId: String? = null,
    val requestId: String? = null,
    val workspaceId: String? = null,
)
