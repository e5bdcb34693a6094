/*
 * Reads the payload of a JSON Web Token without checking its signature: the tokens come straight
 * from the token endpoint over HTTPS, and the client only reads who they name.
 */
package com.welterex.neo.account.core.oauth

import com.welterex.neo.account.AccountId
import com.welterex.neo.account.core.serverGson
import java.util.Base64

/** The decoded JSON payload of a three-part token, or null when [token] is not one. */
internal fun jwtPayload(token: String): String? {
  val parts = token.split('.')
  if (parts.size != 3) return null
  return runCatching { Base64.getUrlDecoder().decode(parts[1].trimEnd('=')).decodeToString() }.getOrNull()
}

/** The account id (the `sub` claim) of an access token; null when the token names none or cannot be read. */
internal fun accountIdOf(accessToken: String): AccountId? =
  jwtPayload(accessToken)
    ?.let { payload -> runCatching { serverGson.fromJson(payload, AccessTokenClaims::class.java) }.getOrNull() }
    ?.sub
    ?.let(AccountId.Companion::of)
