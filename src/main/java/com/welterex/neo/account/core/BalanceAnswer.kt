package com.welterex.neo.account.core

/**
 * The balance part of a server answer.
 *
 * @property currentSubscription the current subscription, if the server names one
 * @property subscriptionBalanceDisplayText the subscription balance as display text
 * @property flexBalanceDisplayText the Flex balance as display text
 * @property subscriptionBalancePercent the remaining share of the subscription balance
 */
internal class BalanceAnswer(
    val currentSubscription: SubscriptionAnswer?,
    val subscriptionBalanceDisplayText: String?,
    val flexBalanceDisplayText: String?,
    val subscriptionBalancePercent: Double?,
    // The Flex balance as a number
    val flexBalance: Double?,
)
