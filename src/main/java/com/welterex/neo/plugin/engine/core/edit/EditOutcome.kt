package com.welterex.neo.plugin.engine.core.edit

/** The verdict on an edit. */
sealed interface EditOutcome {
    /** The edit was accepted. */
    data object Accepted : EditOutcome

    /** The edit was refused, for the carried reason. */
    data class Rejected(val reason: EditRejectReason) : EditOutcome
}
