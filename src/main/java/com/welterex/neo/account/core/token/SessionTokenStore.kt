/*
 * Keeps a signed-in session as named secrets in a CredentialStore, each key made from the
 * constructor's namespace plus a fixed name. save and saveTokens build a map from issued tokens
 * and write it in one update call that runs even if the caller is cancelled. restoredUser returns
 * a user only when both a refresh token and a user entry exist, and otherwise clears every entry.
 */
package com.welterex.neo.account.core.token

import com.welterex.neo.account.AccountUser
import com.welterex.neo.account.core.oauth.IssuedTokens
import com.welterex.neo.platform.facade.credentials.CredentialKey
import com.welterex.neo.platform.facade.credentials.CredentialStore
import kotlin.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class SessionTokenStore(
    private val credentials: CredentialStore,
    private val namespace: String,
) {
    suspend fun save(user: AccountUser, tokens: IssuedTokens) {
        // The user entry goes into the same single update as the tokens.
        update(tokenSecrets(tokens) + (USER to user.displayName))
    }

    suspend fun saveTokens(tokens: IssuedTokens) {
        update(tokenSecrets(tokens))
    }

    private fun tokenSecrets(tokens: IssuedTokens): Map<String, String> = buildMap {
        // A null refresh token adds no entry to the map.
        tokens.refreshToken?.let { put(REFRESH_TOKEN, it) }
        put(ACCESS_TOKEN, tokens.accessToken)
        // Stored as Instant text so that accessToken can parse it back.
        put(ACCESS_TOKEN_EXPIRES_AT, tokens.accessTokenExpiresAt.toString())
    }

    // Writes run to completion even if the calling coroutine is cancelled.
    private suspend fun update(secrets: Map<String, String>) {
        withContext(NonCancellable) {
            credentials.update(secrets.mapKeys { key(it.key) })
        }
    }

    suspend fun restoredUser(): AccountUser? {
        // The refresh token is checked first, and without it the user entry is not read.
        val user = if (credentials.read(key(REFRESH_TOKEN)) == null) {
            null
        } else {
            credentials.read(key(USER))?.let(AccountUser::of)
        }
        // An incomplete session is wiped rather than partially restored.
        if (user == null) clear()
        return user
    }

    suspend fun accessToken(): StoredAccessToken? {
        val value = credentials.read(key(ACCESS_TOKEN)) ?: return null
        val expires = credentials.read(key(ACCESS_TOKEN_EXPIRES_AT)) ?: return null
        // Expiry text that cannot be parsed makes the token count as absent instead of throwing.
        val expiresAt = runCatching { Instant.parse(expires) }.getOrNull() ?: return null
        return StoredAccessToken(value, expiresAt)
    }

    suspend fun refreshToken(): String? = credentials.read(key(REFRESH_TOKEN))

    suspend fun clear() {
        // Passes null for every name in ALL, so any new key must also be added there to be
        // cleared.
        credentials.update(ALL.associate { key(it) to null })
    }

    private fun key(name: String) = CredentialKey(namespace, name)

    private companion object {
        const val REFRESH_TOKEN = "refresh-token"
        const val ACCESS_TOKEN = "access-token"
        const val ACCESS_TOKEN_EXPIRES_AT = "access-token-expires-at"
        const val USER = "user"
        val ALL = listOf(REFRESH_TOKEN, ACCESS_TOKEN, ACCESS_TOKEN_EXPIRES_AT, USER)
    }
}
