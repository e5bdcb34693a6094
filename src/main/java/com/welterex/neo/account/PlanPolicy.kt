/*
 * Holds what signed-out users can reach and the featured plan order for each agent kind.
 */
package com.welterex.neo.account

/** The app's plan policy. */
data class PlanPolicy(
    /** What a signed-out user can reach. */
    val signedOut: SignedOutAccess,
    /** The featured plan order per agent kind; every agent kind has an entry. */
    val featured: Map<AgentKind, List<PlanId>>,
) {
    init {
        // An empty list still counts as an entry, so only a missing agent kind makes construction
        // throw.
        require(featured.keys == AgentKind.entries.toSet()) { "The featured plans miss an agent kind" }
    }
}
