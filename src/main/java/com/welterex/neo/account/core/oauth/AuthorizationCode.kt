/*
 * Holds the authorization code from the sign-in callback. A masked toString keeps the value out of
 * logs and string templates.
 */
package com.welterex.neo.account.core.oauth

import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.FailureException

/** The authorization code the sign-in returned. Its string form hides the value. */
@JvmInline
internal value class AuthorizationCode private constructor(
  val value: String,
) {
  override fun toString(): String = "AuthorizationCode(***)"

  companion object {
    /** Reads the code from the sign-in callback parameters, or fails with the error the callback names. */
    fun from(callback: Map<String, String>): AuthorizationCode {
      // The error key is checked first, so a callback that carries both an error and a code still
      // fails.
      if (callback.containsKey("error")) {
        throw FailureException(OAuthError.failureOf(OAuthError.of(callback["error"])))
      }
      // A missing or blank code fails as SignInRejected.
      callback["code"]
        ?.takeIf(String::isNotBlank)
        ?.let { return AuthorizationCode(it) }
      throw FailureException(AccountFailures.SignInRejected("The sign-in returned no code"))
    }
  }
}
