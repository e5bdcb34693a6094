/*
 * Stand-in for the telemetry endpoint. It takes a POSTed gzip JSONL batch, checks that it unpacks
 * and that every line is a JSON object, and stores it as it came (batch-00001.jsonl.gz, ...);
 * anything else is refused with 400.
 */
package com.welterex.neo.stubs.servers

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class TelemetryEndpoint(private val batches: Path) : HttpHandler {
    private val count = AtomicInteger(Files.list(batches).use { it.count() }.toInt())

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.respond(405, """{"error":"method_not_allowed"}""")
        val body = exchange.requestBody.readAllBytes()
        val lines = runCatching {
            GZIPInputStream(body.inputStream()).readAllBytes().decodeToString().lines().filter { it.isNotBlank() }
        }.getOrNull()
        if (lines.isNullOrEmpty() || lines.any { line -> runCatching { JsonParser.parseString(line).isJsonObject }.getOrDefault(false).not() }) {
            return exchange.respond(400, """{"error":"not_a_gzip_jsonl_batch"}""")
        }
        Files.write(batches.resolve("batch-%05d.jsonl.gz".format(count.incrementAndGet())), body)
        exchange.respond(200, """{"accepted":${lines.size}}""")
    }
}
