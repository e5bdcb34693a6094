/*
 * Tests the HTTP helpers in two cases. formEncoded and formDecoded must round-trip reserved and
 * non-ASCII characters, and null decodes to an empty map. ProxiedHttpClient must report any status
 * it gets, 404 included, as HttpAnswer.Received with the body. A port where nothing listens gives
 * HttpAnswer.NotReceived instead of an exception.
 */
package com.welterex.neo.http

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HttpTest {
    @Test
    fun `form values survive encoding`() {
        val encoded = formEncoded("code" to "a b&c=d", "state" to "ü/?")
        assertEquals(mapOf("code" to "a b&c=d", "state" to "ü/?"), formDecoded(encoded))
        assertEquals(emptyMap<String, String>(), formDecoded(null))
    }

    @Test
    fun `any status is an answer, and no connection is none`() {
        // Port 0 lets the system pick a free port. The handler echoes the User-Agent header back
        // as the body with status 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val agent = exchange.requestHeaders.getFirst(USER_AGENT_HEADER).toByteArray()
                exchange.sendResponseHeaders(404, agent.size.toLong())
                exchange.responseBody.use { it.write(agent) }
            }
            start()
        }
        val uri = URI.create("http://127.0.0.1:${server.address.port}/x")
        // ProxySelector.of(null) makes every connection direct. The default header map sets the
        // User-Agent, and the echoed body proves it was sent.
        ProxiedHttpClient(ProxySelector.of(null), mapOf(USER_AGENT_HEADER to "neo-test")).use { client ->
            val answer = client.exchangeBlocking(client.request(uri).GET().build())
            assertEquals(HttpAnswer.Received(404, "neo-test"), answer)
            assertFalse((answer as HttpAnswer.Received).isSuccess)
            // Once the server stops, nothing listens on the port, so the second exchange comes
            // back NotReceived.
            server.stop(0)
            assertTrue(client.exchangeBlocking(client.request(uri).GET().build()) is HttpAnswer.NotReceived)
        }
        // isSuccess also holds for 204 with an empty body.
        assertTrue(HttpAnswer.Received(204, "").isSuccess)
    }
}
