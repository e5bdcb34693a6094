/*
 * Sends form-encoded POSTs to the account server's token endpoint, either trading an authorization
 * code plus its PKCE verifier for tokens or renewing them with a refresh token. Both calls go
 * through post and then the HttpAnswer extension, which decodes a successful body into TokenAnswer
 * and turns it into IssuedTokens with an absolute expiry taken from the clock. A 400 or 401 is
 * handed to the mapper each caller passes in, so exchange and renew can report refusals
 * differently. Exchange also insists on a refresh token, while renew accepts an answer without
 * one.
 */
package com.welterex.neo.account.core.oauth

import com.welterex.neo.account.core.AccountServerEndpoints
import com.welterex.neo.account.core.decodeOrThrow
import com.welterex.neo.account.core.receivedOrThrow
import com.welterex.neo.account.core.unavailable
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.http.HttpAnswer
import com.welterex.neo.http.ProxiedHttpClient
import com.welterex.neo.http.formEncoded
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.http.HttpRequest
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The token endpoint: exchanging the authorization code, and renewing the access token with the refresh one.
 */
internal class TokenEndpointClient(
    private val server: AccountServerEndpoints,
    private val client: ProxiedHttpClient,
    private val clock: Clock
) {
    /** Exchanges the [request]'s [pkce] and the redirected [code] for the issued tokens. */
    suspend fun exchange(
        request: AuthorizationRequest,
        code: String
    ): IssuedTokens =
        post(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to request.redirectUri.toString(),
            "client_id" to server.clientId,
            "code_verifier" to request.pkce.verifier
        ).issuedTokens(error = OAuthError::failureOf).also { tokens ->
            // Without a refresh token there is nothing to renew with.
            tokens.refreshToken ?: throw unavailable("The token answer has no refresh_token")
        }

    /** Renews the access token with the [refreshToken]. */
    suspend fun renew(refreshToken: String): IssuedTokens =
        post(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to server.clientId
        ).issuedTokens(error = OAuthError::renewalFailureOf)

    /**
     * Each pair becomes one form field in the order given, and the header declares the body as
     * form-encoded to match what formEncoded produces.
     */
    private suspend fun post(vararg form: Pair<String, String>): HttpAnswer =
        client.exchange(
            client.request(server.tokenEndpoint)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formEncoded(*form)))
                .build()
        )

    private fun HttpAnswer.issuedTokens(error: (OAuthError) -> Failure): IssuedTokens {
        val received = receivedOrThrow()
        if (received.isSuccess) return decodeOrThrow(received.body, TokenAnswer::class.java, "token").issuedTokens()

        // A 400 or 401 is a refusal: the body's error code, or null when the body does not decode
        // as an error answer, goes through OAuthError.of and then the caller's mapper.
        if (received.statusCode in REJECTED) {
            throw FailureException(error(OAuthError.of(errorOf(received.body))))
        }
        // Any other failed status, such as a 500, is reported as unavailable rather than as an
        // OAuth refusal.
        throw unavailable("The token endpoint answered with status ${received.statusCode}")
    }

    private fun TokenAnswer.issuedTokens(): IssuedTokens {
        val access = accessToken ?: throw unavailable("The token answer has no access_token")
        val lifetime = expiresIn ?: throw unavailable("The token answer has no expiry")

        // expires_in is relative seconds, so it is fixed to an instant here: 3600 gives now plus
        // one hour. refreshToken and idToken may stay null at this point.
        return IssuedTokens(access, clock.now().plus(lifetime.toDuration(DurationUnit.SECONDS)), refreshToken, idToken)
    }

    private companion object {
        /** The statuses that count as a refusal carrying an OAuth error. */
        val REJECTED = setOf(HTTP_BAD_REQUEST, HTTP_UNAUTHORIZED)

        /** The machine-readable reason in an OAuth error body. */
        fun errorOf(body: String): String? =
            runCatching { decodeOrThrow(body, ErrorAnswer::class.java, "token").error }.getOrNull()
    }
}
