/*
 * The loopback redirect of a native-app sign-in (RFC 8252 7.3): a one-use HTTP listener on this
 * machine's loopback address, on a port the system picks. The browser comes back to it with the
 * authorization answer; an answer carrying this attempt's state completes the callback and the
 * browser is sent on to the page after sign-in. Anything else is answered 400 and ignored.
 */
package com.welterex.neo.account.core.oauth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welterex.neo.http.LOCATION_HEADER
import com.welterex.neo.http.formDecoded
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

/** A started loopback listener for one sign-in attempt; [stop] frees its port. */
internal class LoopbackRedirect private constructor(
  private val server: HttpServer,
  private val pageAfterSignIn: URI,
  private val state: String,
) {
  private val callback = CompletableDeferred<Map<String, String>>()
  private val answered = AtomicBoolean(false)

  /** Where the authorization server sends the browser back. */
  val redirectUri: URI = URI("http", null, server.address.address.hostAddress, server.address.port, CALLBACK_PATH, null, null)

  /** The query parameters of the browser's callback that carried this attempt's state. */
  suspend fun awaitCallback(): Map<String, String> = callback.await()

  /** Stops listening; calling it again does nothing. */
  fun stop() {
    server.stop(0)
  }

  private fun handle(exchange: HttpExchange) {
    val parameters = formDecoded(exchange.requestURI.rawQuery)
    exchange.use {
      // Only the first answer to this attempt counts: a stray request (a favicon, a stale tab)
      // neither completes nor ends the sign-in.
      if (parameters["state"] != state || !answered.compareAndSet(false, true)) {
        val body = "This sign-in answer is not expected here.".toByteArray()
        exchange.sendResponseHeaders(BAD_REQUEST, body.size.toLong())
        exchange.responseBody.write(body)
        return
      }
      exchange.responseHeaders.add(LOCATION_HEADER, pageAfterSignIn.toString())
      exchange.sendResponseHeaders(FOUND, NO_BODY)
    }
    // Completed only once the browser has its answer: the waiting sign-in stops this listener.
    callback.complete(parameters)
  }

  companion object {
    private const val CALLBACK_PATH = "/callback"
    private const val FOUND = 302
    private const val BAD_REQUEST = 400
    private const val NO_BODY = -1L

    /** Starts listening on the loopback address; throws IOException when no port can be bound. */
    fun start(pageAfterSignIn: URI, state: String): LoopbackRedirect {
      val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
      val redirect = LoopbackRedirect(server, pageAfterSignIn, state)
      server.createContext(CALLBACK_PATH, redirect::handle)
      server.start()
      return redirect
    }
  }
}
