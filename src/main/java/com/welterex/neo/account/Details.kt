/*
 * Extension helpers that pull account details out of a load status and test those details for paid
 * access.
 */
package com.welterex.neo.account

private val ACTIVATING_STATUSES =
    setOf(SubscriptionStatus.ACTIVE, SubscriptionStatus.PAID, SubscriptionStatus.TRIAL)

/**
 * Loaded, Reloading and Stale all carry details, and each is returned as it is.
 */
fun AccountDetailsStatus.detailsOrNull(): AccountDetails? = when (this) {
    is AccountDetailsStatus.Loaded -> details
    is AccountDetailsStatus.Reloading -> details
    is AccountDetailsStatus.Stale -> details
    // These states carry no details, so callers get null, including after a failed load.
    AccountDetailsStatus.NotLoaded, AccountDetailsStatus.Loading, is AccountDetailsStatus.Failed -> null
}

/**
 * Needs both a plan id and a subscription status in the activating set; a null subscription yields
 * a null status, which is not in the set, so the result is false.
 */
fun AccountDetails.hasActiveSubscription(): Boolean =
    planId != null && subscription?.status in ACTIVATING_STATUSES

/**
 * A null credit balance counts as 0.0, so only a strictly positive balance returns true.
 */
fun AccountDetails.hasFlexCredits(): Boolean = (flexCredits ?: 0.0) > 0.0
