/*
 * Holds one snapshot of the account plan, subscription and balances; every field is nullable, and
 * the last two default to null when omitted.
 */
package com.welterex.neo.account

public data class AccountDetails(
    val planId: PlanId?,
    val subscription: Subscription?,
    val subscriptionBalance: String?,
    val flexBalance: String?,
    /** Доля остатка цикла подписки. `null`, когда она неизвестна. */
    val subscriptionRemaining: RemainingShare? = null,
    /** Число гибкого остатка, когда бэкенд его даёт. */
    val flexCredits: Double? = null,
)
