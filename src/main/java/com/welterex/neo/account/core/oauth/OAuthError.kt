/*
 * The `error` code of an OAuth answer (RFC 6749 4.1.2.1 and 5.2), from the sign-in callback or the
 * token endpoint, and the failure it means for a sign-in and for a renewal.
 */
package com.welterex.neo.account.core.oauth

import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.Failure

/** An OAuth error code; an answer that names none reads as `unknown_error`. */
internal class OAuthError private constructor(
  val code: String,
) {
  override fun toString(): String = code

  companion object {
    fun of(code: String?): OAuthError = OAuthError(code?.takeIf(String::isNotBlank) ?: "unknown_error")

    /** The failure of a sign-in the server refused: declined by the user, server trouble, or a refusal. */
    fun failureOf(error: OAuthError): Failure = when (error.code) {
      "access_denied" -> AccountFailures.SignInDeclined("The sign-in was declined")
      "server_error", "temporarily_unavailable" -> AccountFailures.AccountServerUnavailable("The sign-in failed: $error")
      else -> AccountFailures.SignInRejected("The sign-in was refused: $error")
    }

    /** The failure of a refused renewal: a refresh token no longer granted ends the session. */
    fun renewalFailureOf(error: OAuthError): Failure = when (error.code) {
      "invalid_grant" -> AccountFailures.SessionExpired("The session is no longer valid")
      "server_error", "temporarily_unavailable" -> AccountFailures.AccountServerUnavailable("The renewal failed: $error")
      else -> AccountFailures.RequestRefused("The renewal was refused: $error")
    }
  }
}
