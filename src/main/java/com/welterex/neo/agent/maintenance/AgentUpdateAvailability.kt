/*
 * Reports whether a newer agent version exists; Available carries both version strings, and
 * Unknown keeps a failed check apart from Current.
 */
package com.welterex.neo.agent.maintenance

import com.welterex.neo.failure.Failure

sealed interface AgentUpdateAvailability {
    data class Available(val installed: String, val latest: String) : AgentUpdateAvailability

    data object Current : AgentUpdateAvailability

    /** Whether an update is available could not be determined. */
    data class Unknown(val failure: Failure) : AgentUpdateAvailability
}
