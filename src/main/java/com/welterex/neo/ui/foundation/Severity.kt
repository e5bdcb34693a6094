/*
 * Five severities that classify how a message or status reads.
 */
package com.welterex.neo.ui.foundation

/**
 * The user-facing meaning of a message or status shown anywhere in the UI.
 */
enum class Severity {
    Error,
    Warning,
    Info,
    Success,
    Neutral,
}
