/*
 * Sends a native config request to the agent as an ACP extension call, and turns the reply into a
 * neutral result or a failure. The optional port owns both wire formats. The client only routes
 * the call, bounds the wait and tells refusals apart from replies.
 */
package com.welterex.neo.plugin.backend.acp.nativeconfig

import com.welterex.neo.plugin.backend.acp.compat.sendExtRequest
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.NativeConfigFailures
import com.welterex.neo.plugin.backend.acp.AcpOperation
import com.welterex.neo.plugin.backend.acp.awaitAcpResponse
import com.welterex.neo.plugin.backend.facade.NativeConfigPort
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.agentclientprotocol.sdk.client.AcpAsyncClient
import com.agentclientprotocol.sdk.spec.AcpClientSession.AcpError
import reactor.core.publisher.Mono
import kotlin.time.toJavaDuration

/**
 * Executes the plugin-neutral native config operation over whatever
 * [NativeConfigPort] is supplied: the port encodes the neutral request, the
 * extension call is sent with a `Mono.timeout`, a typed JSON-RPC refusal is
 * checked first and turned into the port's failure, and the remaining result
 * is decoded through the port. Without a port, a neutral unsupported failure
 * is thrown instead of sending.
 */
class NativeConfigClient internal constructor(
    private val client: AcpAsyncClient,
    private val timeout: kotlin.time.Duration,
    private val port: NativeConfigPort?,
) {
    suspend fun request(sessionId: String, request: NativeConfigRequest): NativeConfigResult {
        // The missing-port check runs before encoding, so an agent without a port never receives
        // any extension call.
        val port = port ?: throw FailureException(
            NativeConfigFailures.Unsupported("This agent does not manage its configuration"),
        )
        val call = port.encode(sessionId, request)
        // Only AcpError is folded into Result.failure, so a JSON-RPC refusal arrives as a value.
        // The timeout sits after onErrorResume, so its timeout error stays a stream error and is
        // never mistaken for a refusal.
        val outcome = client.sendExtRequest(call.method, call.params)
            .map<Result<Any?>> { Result.success(it) }
            .onErrorResume(AcpError::class.java) { Mono.just<Result<Any?>>(Result.failure(it)) }
            .timeout(timeout.toJavaDuration())
            .awaitAcpResponse(AcpOperation.NativeConfig, timeout)
        // A successful outcome gives null here, and every failure present is an AcpError, because
        // nothing else is wrapped.
        val refusal = outcome.exceptionOrNull() as? AcpError
        if (refusal != null) {
            val error = refusal.error
            throw FailureException(port.failure(error.code(), error.message(), error.data()))
        }
        // The original request is passed back so the port can read the body against what was
        // asked; a null body is handed on as null.
        return port.decode(request, outcome.getOrNull())
    }
}
