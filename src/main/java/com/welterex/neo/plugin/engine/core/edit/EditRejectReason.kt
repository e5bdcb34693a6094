package com.welterex.neo.plugin.engine.core.edit

/** Why an edit ended as [EditOutcome.Rejected]. */
enum class EditRejectReason {
    /** The session is no longer live. */
    SessionDead,

    /** A turn is running. */
    TurnRunning,

    /** The edit's sequence is not known. */
    UnknownSequence,
}
