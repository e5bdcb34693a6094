/*
 * Hands stored access and refresh tokens to a connected agent as an ACP authenticate request and
 * turns the reply into an AccountTokenOutcome. The port supplies the method id, the request
 * metadata and the test for a foreign-service error, so the client carries no account-service
 * knowledge of its own. A reply maps to SignedIn and an AcpError to Refused. Cancellation and
 * FailureException propagate unchanged, and any other exception becomes ProviderUnreachable.
 */
package com.welterex.neo.plugin.backend.acp.account

import com.welterex.neo.plugin.backend.acp.compat.AuthenticateRequest
import com.welterex.neo.plugin.backend.acp.compat.sendExtRequest
import com.agentclientprotocol.sdk.json.TypeRef
import com.welterex.neo.account.AccountTokens
import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.acp.AcpOperation
import com.welterex.neo.plugin.backend.acp.awaitAcpResponse
import com.welterex.neo.plugin.backend.facade.AccountTokenPort
import com.agentclientprotocol.sdk.client.AcpAsyncClient
import com.agentclientprotocol.sdk.spec.AcpClientSession.AcpError
import com.agentclientprotocol.sdk.spec.AcpSchema
import reactor.core.publisher.Mono
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.toJavaDuration

/**
 * Proves the stored account tokens to a connected account agent.
 *
 * It sends the port's `authenticate` mark through the port's method id. An accepted call makes the
 * agent signed in; an [AcpError] is read as a refusal, and the port's foreign-service marker on the
 * error data tells whether the agent serves another account service than the plugin.
 */
internal class AccountTokenClient(
    private val client: AcpAsyncClient,
    private val timeout: Duration,
    private val port: AccountTokenPort,
) {
    /** Presents the token pair as the agent's `authenticate` call and reports the outcome. */
    suspend fun authenticate(tokens: AccountTokens): AccountTokenOutcome {
        val meta = port.authenticateMeta(tokens.accessToken, tokens.refreshToken)
        val request = AuthenticateRequest(port.methodId, meta)
        return try {
            // onErrorResume sits before timeout, so a refusal arrives as an ordinary value and the
            // timeout bounds the whole chain.
            // Sent as `authenticate` with the compat request, since 0.14.0's own drops the meta.
            client.sendExtRequest(AUTHENTICATE_METHOD, request, object : TypeRef<AcpSchema.AuthenticateResponse>() {})
                .map<AccountTokenOutcome>({ AccountTokenOutcome.SignedIn })
                .onErrorResume(AcpError::class.java) { error -> Mono.just(error.toOutcome()) }
                .timeout(timeout.toJavaDuration())
                .awaitAcpResponse(AcpOperation.Authenticate, timeout)!!
        } catch (cancelled: CancellationException) {
            // Caught first so coroutine cancellation is never swallowed by the catch-all below.
            throw cancelled
        } catch (failed: FailureException) {
            // Failures already carrying an AcpFailures kind keep it instead of being rewrapped as
            // unreachable.
            throw failed
        } catch (failed: Exception) {
            // Any other failure means the agent could not be reached with the call.
            throw FailureException(
                AcpFailures.ProviderUnreachable("$UNREACHABLE: ${failed.javaClass.simpleName}"),
            )
        }
    }

    /** Names why the agent refused the tokens — this service or another. */
    private fun AcpError.toOutcome(): AccountTokenOutcome =
        if (port.isForeignToken(data)) {
            // The port found its foreign-service marker in the error data, so the refusal reports
            // a mismatched service.
            AccountTokenOutcome.Refused(
                AcpFailures.AccountServiceMismatch(port.methodId, FOREIGN),
            )
        } else {
            // Any other AcpError counts as the agent rejecting these tokens.
            AccountTokenOutcome.Refused(
                AcpFailures.AuthenticationFailed(port.methodId, REFUSED),
            )
        }

    private companion object {
        const val AUTHENTICATE_METHOD = "authenticate"
        /**
         * Gets the failing exception's simple class name appended, not its message.
         */
        const val UNREACHABLE = "The agent could not take the account"
        const val REFUSED = "The agent could not sign in with your account."
        const val FOREIGN = "The agent serves another account service than the plugin."
    }
}
