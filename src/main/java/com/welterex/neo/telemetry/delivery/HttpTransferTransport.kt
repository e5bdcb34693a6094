/*
 * Posts gzipped telemetry bodies to a fixed endpoint through a proxy-aware HTTP client and turns
 * each HTTP answer into a transfer outcome. send builds a POST request, exchanges it while
 * blocking, and passes the result to transferAnswer, which classifies it as taken, refused or
 * failed. The client is built once with the User-Agent header for every request, and close
 * releases it.
 */
package com.welterex.neo.telemetry.delivery

import com.welterex.neo.build.ProductBuildConfig
import com.welterex.neo.http.HttpAnswer
import com.welterex.neo.http.ProxiedHttpClient
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpRequest

val TELEMETRY_USER_AGENT = ProductBuildConfig.telemetryUserAgent

/** The longest part of a refused answer's body that is reported. */
const val REPORTED_ANSWER_LENGTH = 512

/**
 * A refused body is cut to REPORTED_ANSWER_LENGTH characters, so a 2000-character error page
 * reports only its first 512. A failure whose cause has no message reports the exception's class
 * name instead.
 */
internal fun transferAnswer(answer: HttpAnswer): TransferAnswer = when (answer) {
  is HttpAnswer.Received ->
    if (answer.isSuccess) TransferAnswer.Taken
    else TransferAnswer.Refused(answer.statusCode, answer.body.take(REPORTED_ANSWER_LENGTH))
  is HttpAnswer.NotReceived -> TransferAnswer.Failed(answer.cause.message ?: answer.cause.javaClass.name)
}

/**
 * [TransferTransport] that posts the gzipped transfer to the telemetry endpoint through a [ProxiedHttpClient].
 *
 * @param proxySelector the proxy selector used for every request.
 */
internal class HttpTransferTransport(
  proxySelector: ProxySelector,
  private val endpoint: URI = URI.create(TelemetryEndpoints.TELEMETRY),
  userAgent: String = TELEMETRY_USER_AGENT,
) : TransferTransport {

  private val client = ProxiedHttpClient(proxySelector, mapOf("User-Agent" to userAgent))

  override fun send(gzippedBody: ByteArray): TransferAnswer = client.exchangeBlocking(request(gzippedBody)).let(::transferAnswer)

  private fun request(gzippedBody: ByteArray) = client.request(endpoint)
    .header("Content-Type", "application/gzip")
    .POST(HttpRequest.BodyPublishers.ofByteArray(gzippedBody))
    .build()

  override fun close() = client.close()
}
