/*
 * Lists three causes for an interruption: agent turn end, chat end and application stop.
 */
package com.welterex.neo.telemetry

enum class InterruptionReason {
    AGENT_TURN_ENDED,
    CHAT_ENDED,
    APPLICATION_STOPPED,
}
