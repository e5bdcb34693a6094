package com.welterex.neo.frontend.account.presentation.state

/**
 * A plan-card badge slot: a state flag (the current plan) or a plain label.
 */
sealed interface PlanBadge {
    /** The caller's current plan. */
    data object Current : PlanBadge

    /** A plain badge label. */
    data class Label(val text: String) : PlanBadge
}
