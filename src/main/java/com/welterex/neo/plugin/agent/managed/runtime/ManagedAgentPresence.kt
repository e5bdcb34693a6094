/*
 * Models the three outcomes of looking for a managed agent: installed, absent, or present but
 * unreadable with its failure.
 */
package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.failure.ManagedAgentFailures

internal sealed interface ManagedAgentPresence {
    data class Installed(val installation: ManagedAgentInstallation) : ManagedAgentPresence
    data object Absent : ManagedAgentPresence
    data class Unreadable(val failure: ManagedAgentFailures.InvalidInstallation) : ManagedAgentPresence
}
