package com.welterex.neo.account.core.oauth

import kotlin.time.Instant

/** What a token answer yields: the tokens themselves and when the access token lapses. */
internal class IssuedTokens(
  val accessToken: String,
  val accessTokenExpiresAt: Instant,
  val refreshToken: String?,
  /** The OIDC ID token. */
  val idToken: String?,
)
