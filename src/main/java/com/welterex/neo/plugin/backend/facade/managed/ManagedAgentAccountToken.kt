/*
 * Supplies the managed agent's account-token protocol: the method id, the _meta payload carrying
 * both tokens, and a check that recognises a foreign-token error.
 */
package com.welterex.neo.plugin.backend.facade.managed

import com.welterex.neo.plugin.backend.facade.AccountTokenPort

/**
 * Account-token capability for managed-mode agents. The tokens are sent in the `_meta` block under
 * [offerMetaKey], and error data carrying the reason `token_foreign` marks the token as foreign.
 * The key names below are wire protocol, so renaming them breaks the exchange without any compile error.
 */
object ManagedAgentAccountToken : AccountTokenPort {
    override val methodId = "explyt_account_token"

    /**
     * Both tokens are nested under offerMetaKey with replace always set to true, for example
     * {offerMetaKey: {accessToken: a, refreshToken: r, replace: true}}.
     */
    override fun authenticateMeta(accessToken: String, refreshToken: String): Map<String, Any?> = mapOf(
        offerMetaKey to mapOf(ACCESS_TOKEN to accessToken, REFRESH_TOKEN to refreshToken, REPLACE to true),
    )

    /**
     * Returns false for null or non-map errorData, and for any reason value other than
     * token_foreign.
     */
    override fun isForeignToken(errorData: Any?): Boolean = (errorData as? Map<*, *>)?.get(REASON) == FOREIGN_TOKEN

    private const val ACCESS_TOKEN = "accessToken"
    private const val REFRESH_TOKEN = "refreshToken"
    private const val REPLACE = "replace"

    /** `_meta` key under which the tokens are sent. */
    override val offerMetaKey = "explyt-account"

    private const val REASON = "reason"
    private const val FOREIGN_TOKEN = "token_foreign"
}
