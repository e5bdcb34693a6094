/*
 * The PKCE pair of one sign-in (RFC 7636, method S256): the verifier stays in this process until
 * the code exchange, and only its SHA-256 challenge goes to the authorization endpoint.
 */
package com.welterex.neo.account.core.oauth

import java.security.MessageDigest
import java.security.SecureRandom

/** A code verifier and its S256 code challenge. */
internal class Pkce private constructor(
  val verifier: String,
) {
  /** BASE64URL(SHA-256(ASCII(verifier))), without padding. */
  val challenge: String = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

  override fun toString(): String = "Pkce(***)"

  companion object {
    /** 32 random bytes give a 43-character verifier, the shortest RFC 7636 allows. */
    private const val VERIFIER_BYTES = 32

    fun create(random: SecureRandom): Pkce = Pkce(randomToken(random, VERIFIER_BYTES))
  }
}
