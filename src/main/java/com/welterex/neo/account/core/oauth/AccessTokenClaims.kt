package com.welterex.neo.account.core.oauth

/** The claims the client reads from the access token. */
internal class AccessTokenClaims(
  val sub: String?,
)
