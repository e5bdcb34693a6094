/*
 * Reads who signed in from the payload of an ID token. The user getter runs on each access and
 * tries the preferred username, then the email, then the subject, taking the first one
 * AccountUser.of accepts. parse is the only way to get an instance.
 */
package com.welterex.neo.account.core.oauth

import com.welterex.neo.account.AccountUser
import com.welterex.neo.account.core.serverGson
import com.welterex.neo.account.core.unavailable
import com.google.gson.annotations.SerializedName

/** Who signed in, read from the ID token. */
internal class IdTokenClaims private constructor(
  val nonce: String?,
  @SerializedName("preferred_username") private val preferredUsername: String?,
  private val email: String?,
  private val sub: String?,
) {
  /** The account behind the ID token: the first of its username, email and subject that makes a user. */
  val user: AccountUser
    get() =
      listOf(preferredUsername, email, sub)
        .firstNotNullOfOrNull { it?.let(AccountUser.Companion::of) }
        ?: throw unavailable("The ID token names no user")

  companion object {
    /** Reads the claims out of the token answer's [idToken], or fails as the protocol broke. */
    fun parse(idToken: String?): IdTokenClaims {
      // A missing token fails before any decoding.
      idToken ?: throw unavailable("The token answer has no ID token")
      // jwtPayload returns null for input it cannot split into a payload.
      val payload = jwtPayload(idToken) ?: throw unavailable("The ID token is not a JWT")
      // runCatching turns any Gson exception into null, so malformed JSON and a null result both
      // end in the same unavailable failure.
      return runCatching { serverGson.fromJson(payload, IdTokenClaims::class.java) }.getOrNull()
        ?: throw unavailable("The ID token claims cannot be read")
    }
  }
}
