/*
 * Paid access comes either from a subscription, whose plan may be null, or from flex credits.
 */
package com.welterex.neo.account

/** A source of paid access. */
sealed interface PaidAccess {
    data class Subscription(val plan: Plan?) : PaidAccess

    data object FlexCredits : PaidAccess
}
