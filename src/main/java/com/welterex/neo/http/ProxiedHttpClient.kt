/*
 * Wraps a single java.net.http client fixed to one proxy selector and connect timeout. Callers
 * build requests through request, which adds the answer timeout and the shared headers, then send
 * them with exchange or exchangeBlocking. Both turn a response of any status into
 * HttpAnswer.Received and an IOException into HttpAnswer.NotReceived. close shuts the client down,
 * so no exchange should follow it.
 */
package com.welterex.neo.http

import java.io.IOException
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.future.await

/**
 * HTTP-клиент поверх `java.net.http.HttpClient` с заданным прокси и общими
 * заголовками запросов. Тела ответов читаются строками.
 */
class ProxiedHttpClient(
    proxySelector: ProxySelector,
    private val headers: Map<String, String>,
    connectTimeout: Duration = CONNECT_TIMEOUT,
    private val answerTimeout: Duration = ANSWER_TIMEOUT,
) : AutoCloseable {

    private val client: HttpClient = HttpClient.newBuilder()
        .proxy(proxySelector)
        .connectTimeout(connectTimeout.toJavaDuration())
        .build()

    /** Строит билдер запроса к [uri] с тайм-аутом ответа и общими заголовками. */
    fun request(uri: URI): HttpRequest.Builder {
        val builder = HttpRequest.newBuilder(uri).timeout(answerTimeout.toJavaDuration())
        // header adds a value rather than replacing one, so a caller who sets one of these names
        // again sends both values.
        headers.forEach { (name, value) -> builder.header(name, value) }
        return builder
    }

    /** Выполняет [request]; сетевые [IOException] → [HttpAnswer.NotReceived]. */
    suspend fun exchange(request: HttpRequest): HttpAnswer =
        try {
            // A timeout surfaces as HttpTimeoutException, which is an IOException, so it also
            // becomes NotReceived.
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await().received()
        } catch (cause: IOException) {
            HttpAnswer.NotReceived(cause)
        }

    /** Блокирующий вызов на текущем потоке. */
    fun exchangeBlocking(request: HttpRequest): HttpAnswer =
        try {
            client.send(request, HttpResponse.BodyHandlers.ofString()).received()
        } catch (cause: IOException) {
            HttpAnswer.NotReceived(cause)
        }

    private fun HttpResponse<String>.received(): HttpAnswer.Received =
        HttpAnswer.Received(statusCode(), body() ?: "")

    override fun close() {
        client.shutdownNow()
    }

    companion object {
        /**
         * The connect timeout covers only connection setup; ANSWER_TIMEOUT limits each request
         * separately.
         */
        val CONNECT_TIMEOUT: Duration = 15.toDuration(DurationUnit.SECONDS)
        val ANSWER_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)
    }
}
