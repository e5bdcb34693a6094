/*
 * Collects the test-tag strings that account-section composables and their UI tests must agree on,
 * so changing a value breaks lookups that use the old string.
 */
package com.welterex.neo.frontend.account.presentation.theme

/** Stable `testTag`s for the account section (identity, plan, offline posture, actions). */
object AccountSectionTestTags {
    /**
     * Each tag carries the accountSection prefix; PLANS_FAILURE nests one segment under PLAN.
     */
    const val USER = "accountSection.user"
    const val PLAN = "accountSection.plan"
    const val BALANCE = "accountSection.balance"
    const val OFFLINE = "accountSection.offline"
    const val SECTION_DIVIDER = "accountSection.divider"
    const val MANAGE_ACCOUNT = "accountSection.manageAccount"
    const val BUY_CREDITS = "accountSection.buyCredits"
    const val SIGN_OUT = "accountSection.signOut"

    /** The plans failed to load. */
    const val PLANS_FAILURE = "accountSection.plan.failure"
}
