package com.welterex.neo.account.core

/**
 * The current subscription as the server answers it.
 *
 * @property status the subscription state name, or null when the server does not list it
 * @property planId the plan key
 * @property expireTs the expiry timestamp, or null
 */
internal class SubscriptionAnswer(
    val status: String?,
    val planId: String?,
    val expireTs: Long?,
    // End of the current billing period, or null
    val billingPeriodEndTs: Long?,
)
