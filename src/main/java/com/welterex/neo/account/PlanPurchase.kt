package com.welterex.neo.account

/** How a plan is bought. */
enum class PlanPurchase {
    /** No payment step: the plan is free. */
    NONE,

    /** A subscription. */
    SUBSCRIPTION,

    /** The plan is bought through contact and cannot be selected in the app. */
    CONTACT,
}
