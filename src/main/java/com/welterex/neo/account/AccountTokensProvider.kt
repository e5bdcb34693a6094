/*
 * Suspends to supply the current token pair, or null instead.
 */
package com.welterex.neo.account

public fun interface AccountTokensProvider {
    public suspend fun current(): AccountTokens?
}
