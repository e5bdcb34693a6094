/*
 * Holds an access and refresh token pair; toString hides both values.
 */
package com.welterex.neo.account

public data class AccountTokens(
    val accessToken: String,
    val refreshToken: String,
) {
    override fun toString(): String = "AccountTokens(<hidden>)"
}
