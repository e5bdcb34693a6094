/*
 * Tags an event as a user action, a system fact or a generated-content decision.
 */
package com.welterex.neo.telemetry

enum class OccurrenceKind {
    USER_ACTION,
    SYSTEM_FACT,
    GENERATED_CONTENT_DECISION,
}
