package com.welterex.neo.account.core.oauth

import com.welterex.neo.account.core.AccountServerEndpoints
import com.welterex.neo.http.formEncoded

import java.net.URI

/** The code request a sign-in opens in the browser. */
internal class AuthorizationRequest(
  val server: AccountServerEndpoints,
  val redirectUri: URI,
  val pkce: Pkce,
  val state: String,
  val nonce: String,
) {
  /** The authorization endpoint URI carrying this request's parameters. */
  val loginUrl: URI
    get() =
      URI.create(
        "${server.authorizationEndpoint}?" +
          formEncoded(
            "response_type" to "code",
            "response_mode" to "query",
            "client_id" to server.clientId,
            "redirect_uri" to redirectUri.toString(),
            "scope" to "openid offline_access",
            "state" to state,
            "nonce" to nonce,
            "code_challenge" to pkce.challenge,
            "code_challenge_method" to "S256",
          ),
      )
}
