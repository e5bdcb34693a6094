package com.welterex.neo.plugin.engine.core

/** What caused a context boundary. */
sealed interface ContextBoundaryReason {
    /** The context was compacted. */
    data object Compaction : ContextBoundaryReason

    /** The backend was switched. */
    data object BackendSwitch : ContextBoundaryReason

    /** A prior conversation point was edited; messages from [truncateFromSequence] forward were truncated. */
    data class Edit(val truncateFromSequence: Long) : ContextBoundaryReason
}
