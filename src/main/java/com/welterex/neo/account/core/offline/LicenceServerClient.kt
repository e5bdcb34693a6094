/*
 * Talks to the licence server through two paths resolved against serverUrl: a bare GET that probes
 * whether it answers within five seconds, and an authorized fetch of the community-login token
 * through the access token manager. Reachability is true for any received answer whatever its
 * status, and the token fetch folds a FailureException, an error status, a missing answer or an
 * unreadable body into null.
 */
package com.welterex.neo.account.core.offline

import com.welterex.neo.account.core.serverGson
import com.welterex.neo.account.core.token.AccessTokenManager
import com.welterex.neo.failure.FailureException
import com.welterex.neo.http.HttpAnswer
import com.welterex.neo.http.ProxiedHttpClient
import java.net.URI
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

/**
 * The licence server: the community-login token, and whether the computer can reach it at all.
 */
internal class LicenceServerClient(
    /** The licence server; the paths below are resolved against it. */
    private val serverUrl: URI,
    private val client: ProxiedHttpClient,
    private val accessTokens: AccessTokenManager
) {
    /**
     * Asks the licence server whether it answers at all within [ANSWER_WITHIN]. Only an answer that arrives counts.
     */
    suspend fun isReachable(): Boolean {
        // No authorization is attached, and an error status still proves the server answered, so
        // only the answer type is checked below.
        val answer = client.exchange(
            client.request(serverUrl.resolve(AVAILABLE_MODELS))
                .timeout(ANSWER_WITHIN.toJavaDuration())
                .GET()
                .build()
        )

        return answer is HttpAnswer.Received
    }

    /**
     * Fetches the licence server's community-login token with the account's access token.
     *
     * @return the token, or null when the request failed, the server refused or never answered.
     */
    suspend fun offlineToken(): String? {
        val answer = try {
            // The manager sends the request with the account's access token; a FailureException
            // from it yields null instead of reaching the caller.
            accessTokens.get(serverUrl.resolve(COMMUNITY_LOGIN_TOKEN))
        } catch (e: FailureException) {
            null
        }

        return (answer as? HttpAnswer.Received)?.takeIf { it.isSuccess }?.body?.let(::tokenOf)
    }

    private companion object {
        /** How long the licence server is given to answer. */
        val ANSWER_WITHIN: Duration = 5.toDuration(DurationUnit.SECONDS)

        /**
         * These names have no leading slash, so URI.resolve replaces the last segment of
         * serverUrl's path: a path ending in /api/ keeps /api, but a path of /api without the
         * trailing slash loses it.
         */
        const val AVAILABLE_MODELS = "availableModels"
        const val COMMUNITY_LOGIN_TOKEN = "community-login-token"

        /** The community-login token the server answered with, or null if it sent something else. */
        fun tokenOf(body: String): String? =
            runCatching { serverGson.fromJson(body, TokenAnswer::class.java)?.communityLoginToken }.getOrNull()
    }

    /** The community-login token answer, e.g. `{"communityLoginToken":"..."}`. */
    private class TokenAnswer(val communityLoginToken: String?)
}
