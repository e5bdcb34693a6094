/*
 * Random values of the sign-in: the state, the nonce and the PKCE verifier, each written in
 * unpadded base64url so that it travels in a URL and a form unchanged.
 */
package com.welterex.neo.account.core.oauth

import java.security.SecureRandom
import java.util.Base64

/** [bytes] random bytes from [random], as unpadded base64url text. */
internal fun randomToken(random: SecureRandom, bytes: Int): String =
  base64Url(ByteArray(bytes).also(random::nextBytes))

internal fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
