/*
 * Stand-in for the servers the plug-in calls over HTTP, in one local program: the account server
 * (sign-in pages, token endpoint, balance, plans), the licence server and the telemetry endpoint.
 * Every stand-in is registered in StubServers.routes; a new one is one more line there.
 *
 * Run: mvn -pl stubs/servers compile exec:java -Dexec.args="--port 8777 --batches /tmp/batches"
 * and start the plug-in with the -Dneo.* settings it prints.
 */
package com.welterex.neo.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors

/** The stand-in servers on one loopback port; [start] binds it, [stop] frees it. */
class StubServers(
    private val port: Int = 0,
    private val data: StubData = StubData.packaged(),
    /** Where the telemetry stand-in stores the batches it receives. */
    val batches: Path = Files.createTempDirectory("neo-telemetry-batches"),
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** http://<loopback>:<port>, known once the server is bound. */
    val baseUrl: URI = URI("http", null, server.address.address.hostAddress, server.address.port, "/", null, null)

    /** The stand-ins, each under its own path prefix. */
    private fun routes(): Map<String, HttpHandler> = mapOf(
        ACCOUNT_PATH to AccountServer(data, baseUrl.resolve(ACCOUNT_PATH)),
        LICENCE_PATH to LicenceServer(),
        TELEMETRY_PATH to TelemetryEndpoint(batches),
    )

    fun start(): StubServers {
        routes().forEach { (path, handler) -> server.createContext(path, handler) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The -D settings that point the plug-in at these stand-ins. */
    fun settings(): Map<String, String> = mapOf(
        "neo.account.url" to baseUrl.resolve(ACCOUNT_PATH).toString(),
        "neo.licence.url" to baseUrl.resolve(LICENCE_PATH).toString(),
        "neo.telemetry.endpoint" to baseUrl.resolve(TELEMETRY_PATH).toString(),
    )

    companion object {
        const val ACCOUNT_PATH = "/account/"
        const val LICENCE_PATH = "/licence/"
        const val TELEMETRY_PATH = "/telemetry"
    }
}

/** `--port N` (0 or none: any free port), `--data stub-data.json`, `--batches DIR`. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it.first() to it.getOrElse(1) { "" } }
    val servers = StubServers(
        port = options["--port"]?.toInt() ?: 0,
        data = options["--data"]?.let { StubData.read(Path.of(it)) } ?: StubData.packaged(),
        batches = options["--batches"]?.let { Files.createDirectories(Path.of(it)) } ?: Files.createTempDirectory("neo-telemetry-batches"),
    ).start()
    println("Stand-in servers at ${servers.baseUrl}; telemetry batches go to ${servers.batches}")
    println("Start the plug-in with: " + servers.settings().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
    AgentDistribution.fromOptions(options)?.start()?.let { println("Managed agent distribution: " + it.settings().entries.joinToString(" ") { (key, value) -> "-D$key=$value" }) }
    Thread.currentThread().join()
}

/** The query or form parameters of [encoded] (`a=1&b=2`). */
internal fun parameters(encoded: String?): Map<String, String> =
    (encoded ?: "").split('&').filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
    }

internal fun HttpExchange.respond(status: Int, body: String, contentType: String = "application/json") {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
    close()
}

internal fun HttpExchange.redirect(location: String) {
    responseHeaders.set("Location", location)
    sendResponseHeaders(302, -1)
    close()
}

/** This exchange's path below the context it was registered under, e.g. `api/v1/data/balance`. */
internal val HttpExchange.localPath: String
    get() = requestURI.path.removePrefix(httpContext.path).removePrefix("/")
