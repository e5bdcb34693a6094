/*
 * Resolves a server-delivered plan list against its featuring policy. Every lookup is a linear
 * search of `plans` by id or billing id. `currentPlan` feeds `suggestedPlan`, and `paidAccess`
 * decides between a subscription and flex credits.
 */
package com.welterex.neo.account

/**
 * The live, server-delivered plan catalog.
 *
 * @param plans the catalog of plans, in the server's listed order
 * @param policy which plans each surface features
 */
data class PlanCatalog(
    val plans: List<Plan>,
    val policy: PlanPolicy,
) {
    /** The plans to feature for [agentKind], in the policy's order. */
    fun featuredFor(agentKind: AgentKind): List<Plan> {
        // Policy ids with no matching plan are dropped, and a kind absent from the policy yields
        // an empty list.
        return policy.featured[agentKind].orEmpty().mapNotNull { id ->
            plans.firstOrNull { it.id == id }
        }
    }

    /** The plan a billing product grants, or null when unknown. */
    fun planFor(billingId: PlanId): Plan? = plans.find { it.billingId == billingId }

    /** The plan the session's account currently holds, or null. */
    fun currentPlan(session: SessionStatus, details: AccountDetailsStatus): Plan? {
        if (session !is SessionStatus.SignedIn) return null
        return details.detailsOrNull()?.planId?.let { planFor(it) }
    }

    /** The plan selection should open on for [agentKind]. */
    fun suggestedPlan(
        agentKind: AgentKind,
        session: SessionStatus,
        details: AccountDetailsStatus,
    ): Plan? {
        val current = currentPlan(session, details)
        // A held plan wins only when selectable; otherwise the first selectable featured plan is
        // used, or null if none.
        if (current != null && current.selectable) return current
        return featuredFor(agentKind).firstOrNull { it.selectable }
    }

    /** The paid access [details] grants, or null when there is none. */
    fun paidAccess(details: AccountDetails): PaidAccess? {
        // A plan id counts only while the subscription is active.
        val billingId = details.planId
            ?.takeIf { details.hasActiveSubscription() }
        val heldPlan = billingId?.let(::planFor)
        // An active subscription counts unless its plan is known to be free.
        if (billingId != null && heldPlan?.free != true) {
            // An unknown billing id still counts as paid, with a null plan; only a plan known to
            // be free falls through to the flex-credit check.
            return PaidAccess.Subscription(heldPlan)
        }

        return if (details.hasFlexCredits()) {
            PaidAccess.FlexCredits
        } else {
            null
        }
    }
}
