/*
 * Values share the planCard prefix, keeping them distinct from tags in other sections.
 */
package com.welterex.neo.frontend.account.presentation.theme

/** Stable `testTag`s for the plan card (period, note, compare action). */
object PlanCardTestTags {
    const val PERIOD = "planCard.period"
    const val NOTE = "planCard.note"
    const val COMPARE_PLANS = "planCard.comparePlans"
}
