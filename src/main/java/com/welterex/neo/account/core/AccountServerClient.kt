/*
 * Requests the account balance through accessTokens.get and maps the decoded BalanceAnswer onto
 * AccountDetails. The read helper chains the request, the receipt check, the status check and JSON
 * decoding. Any problem after an answer arrives therefore surfaces as a FailureException rather
 * than a null.
 */
package com.welterex.neo.account.core

import com.welterex.neo.account.AccountDetails
import com.welterex.neo.account.PlanId
import com.welterex.neo.account.RemainingShare
import com.welterex.neo.account.core.token.AccessTokenManager
import java.net.URI

/** Reads the account balance from the account server. */
internal class AccountServerClient(private val accountUrl: URI, private val accessTokens: AccessTokenManager) {

    /** Null when no answer was obtained. */
    suspend fun account(): AccountDetails? =
        read(BALANCE, BalanceAnswer::class.java, "account balance")?.let { balance ->
            AccountDetails(
                balance.currentSubscription?.planId?.let { PlanId.of(it) },
                balance.currentSubscription?.let { subscriptionOf(it) },
                balance.subscriptionBalanceDisplayText,
                balance.flexBalanceDisplayText,
                // Non-finite numbers are dropped.
                balance.subscriptionBalancePercent
                    ?.takeIf { it.isFinite() }
                    ?.let { RemainingShare.ofPercent(it.toInt()) },
                balance.flexBalance?.takeIf { it.isFinite() },
            )
        }

    /**
     * A null from accessTokens.get short-circuits the chain and yields null. A non-success status
     * throws before decoding is tried.
     */
    private suspend fun <T> read(path: String, type: Class<T>, what: String): T? =
        accessTokens.get(accountUrl.resolve(path))
            ?.run { receivedOrThrow() }
            ?.also { answer -> if (!answer.isSuccess) throw unavailable("The account server answered $path with status ${answer.statusCode}") }
            ?.let { answer -> decodeOrThrow(answer.body, type, what) }

    private companion object {
        /**
         * This relative path has no leading slash, so URI.resolve keeps the account URL's base
         * path and appends to it.
         */
        const val BALANCE = "api/v1/data/balance"
    }
}
