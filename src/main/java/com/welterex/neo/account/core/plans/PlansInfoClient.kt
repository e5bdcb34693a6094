/*
 * Fetches the English plan catalog with a GET that sends no token. It refuses non-success statuses
 * and hands the body to decodePlansInfo.
 */
package com.welterex.neo.account.core.plans

import com.welterex.neo.account.Plan
import com.welterex.neo.account.core.receivedOrThrow
import com.welterex.neo.account.core.unavailable
import com.welterex.neo.http.ProxiedHttpClient
import java.net.URI

/**
 * The `plans-info` endpoint: the server plan catalog. It sends no token.
 */
class PlansInfoClient(
    private val accountUrl: URI,
    private val client: ProxiedHttpClient,
) {
    /**
     * The server plan catalog in English.
     *
     * @throws FailureException when the server can't be reached or answers with a non-success
     *   status, or with [AccountFailures.PlanCatalogInvalid] on an answer the app could not
     *   decode.
     */
    suspend fun plans(): List<Plan> {
        val request = client.request(accountUrl.resolve(PLANS_INFO)).GET().build()
        val answer = client.exchange(request).receivedOrThrow()
        // Checking the status first means an error body is never parsed as a catalog.
        if (!answer.isSuccess) {
            throw unavailable("The account server answered $PLANS_INFO with status ${answer.statusCode}")
        }
        // Decoding failures surface as FailureException carrying PlanCatalogInvalid rather than
        // the raw parse error.
        return decodePlansInfo(answer.body)
    }

    private companion object {
        /** The English plan catalog path. */
        const val PLANS_INFO = "api/v1/data/plans-info/en"
    }
}
