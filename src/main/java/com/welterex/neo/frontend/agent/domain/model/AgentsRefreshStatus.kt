/*
 * Models a refresh's progress as four states that each expose lastCheckedAt, so a caller can show
 * when the catalog was last checked in any state.
 */
package com.welterex.neo.frontend.agent.domain.model

import kotlin.time.Instant

/**
 * Lifecycle of an agent-catalog refresh, carrying the catalog's last-checked timestamp.
 */
sealed interface AgentsRefreshStatus {
    /**
     * Nullable here because NotChecked, and a first Refreshing, have no timestamp; Refreshed and
     * Failed narrow it to non-null.
     */
    val lastCheckedAt: Instant?

    /** No refresh has run yet. */
    data object NotChecked : AgentsRefreshStatus {
        override val lastCheckedAt: Instant? = null
    }

    /**
     * A refresh is in flight. [lastCheckedAt] holds the timestamp of the previous refresh, if any.
     */
    data class Refreshing(override val lastCheckedAt: Instant?) : AgentsRefreshStatus

    /** The last refresh finished: [lastCheckedAt] is set. */
    data class Refreshed(override val lastCheckedAt: Instant) : AgentsRefreshStatus

    /**
     * The last refresh attempt did not finish. [lastCheckedAt] records when it ran.
     */
    data class Failed(override val lastCheckedAt: Instant) : AgentsRefreshStatus
}
