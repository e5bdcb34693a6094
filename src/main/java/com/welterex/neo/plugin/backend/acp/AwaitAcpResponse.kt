/*
 * Suspends on an ACP response and turns the two failure shapes, a timeout or a JSON-RPC error
 * frame, into a FailureException whose failure type and text a user can read. The timeout argument
 * is only reported here: no deadline is applied, so the Mono must already be set up to fail with
 * TimeoutException. Error frames are classified by code, and their text merges the message with
 * any readable data payload. humanized renders the budget in minutes and seconds for those
 * messages.
 */
package com.welterex.neo.plugin.backend.acp

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.agentclientprotocol.sdk.spec.AcpClientSession.AcpError
import com.agentclientprotocol.sdk.spec.AcpSchema
import kotlinx.coroutines.reactor.awaitSingle
import mu.KotlinLogging
import reactor.core.publisher.Mono
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

private val acpTimeoutLogger = KotlinLogging.logger {}

/**
 * Waits for [this] ACP response, translating the two ways a round-trip can fail rather than complete
 * into a typed [FailureException] carrying a human-readable message:
 *  - [AcpError]: the server answered with a JSON-RPC error frame.
 *  - [TimeoutException]: no answer arrived within [timeout].
 *
 * [operation] names what this call was waiting on, used in the message.
 */
suspend fun <T : Any> Mono<T>.awaitAcpResponse(operation: AcpOperation, timeout: Duration): T =
    try {
        // Any other exception, such as the NoSuchElementException that awaitSingle throws on an
        // empty Mono, propagates unchanged.
        awaitSingle()
    } catch (e: TimeoutException) {
        // The log uses the enum name for grepping, while the failure detail uses the readable
        // label.
        acpTimeoutLogger.warn(e) { "ACP ${operation.name} timed out after ${timeout.humanized()}" }
        throw FailureException(
            AcpFailures.Timeout(
                operation = operation.label,
                budget = timeout,
                detail = "The agent did not answer ${operation.label} within ${timeout.humanized()}",
            ),
            cause = e,
        )
    } catch (e: AcpError) {
        val failure = e.toFailure()
        // Only attach the original error as a cause when the frame carried no `data`.
        throw FailureException(failure, cause = if (e.error.data() == null) e else null)
    }

/** Maps a JSON-RPC error code to a typed failure. */
private fun AcpError.toFailure(): AcpFailures {
    // Example: code -32000 with message "Denied" and data {"details": "token expired"} becomes
    // AuthenticationRequired("Denied: token expired").
    val detail = error.detailText()
    // Any code not listed, including other server-defined codes, is reported as
    // ProviderUnreachable.
    return when (code) {
        -32000 -> AcpFailures.AuthenticationRequired(detail)
        -32002 -> AcpFailures.ResourceNotFound(detail)
        -32800 -> AcpFailures.RequestCancelled(detail)
        -32600 -> AcpFailures.InvalidRequest(detail)
        // -32601 "Method not found": the agent has no handler for a method this client called.
        -32601 -> AcpFailures.MethodNotFound(detail)
        -32602 -> AcpFailures.InvalidParams(detail)
        -32700 -> AcpFailures.ParseError(detail)
        -32603 -> AcpFailures.InternalError(detail)
        else -> AcpFailures.ProviderUnreachable(detail)
    }
}

/**
 * The server's own `data` payload, when present, appended to the top-level `message`.
 * Appended only when it adds something the top-level message doesn't already say, so a server that
 * duplicates itself in both fields doesn't produce a redundant chat line.
 */
private fun AcpSchema.JSONRPCError.detailText(): String {
    // Blank extras and extras equal to the message are dropped; a map with neither a string
    // "details" nor a string "reason" yields no extra.
    val extra = data()?.let(::describeErrorData)?.takeIf { it.isNotBlank() && it != message() }
    return if (extra != null) "${message()}: $extra" else message()
}

/** A JSON-RPC error `data` payload is an arbitrary JSON value; pull a readable string out if one is there. */
private fun describeErrorData(data: Any): String? = when (data) {
    is String -> data
    is Map<*, *> -> (data["details"] ?: data["reason"]) as? String
    else -> null
}

/** "5 minutes" rather than [Duration.toString]'s "5m"; negative durations read as zero. */
fun Duration.humanized(): String {
    // Example: 90 s gives "1 minute 30 seconds" and 500 ms gives "500 ms"; hours fold into minutes
    // (2 h is "120 minutes"), and sub-second parts are dropped once minutes or seconds are shown.
    val budget = if (isNegative()) Duration.ZERO else this
    return budget.toComponents { wholeMinutes, remainderSeconds, _ ->
        when {
            wholeMinutes > 0 && remainderSeconds > 0 ->
                "${count(wholeMinutes, "minute")} ${count(remainderSeconds.toLong(), "second")}"
            wholeMinutes > 0 -> count(wholeMinutes, "minute")
            remainderSeconds > 0 -> count(remainderSeconds.toLong(), "second")
            else -> "${budget.inWholeMilliseconds} ms"
        }
    }
}

/**
 * Pluralises by appending "s" to every value other than 1.
 */
private fun count(value: Long, unit: String): String = if (value == 1L) "$value $unit" else "$value ${unit}s"
