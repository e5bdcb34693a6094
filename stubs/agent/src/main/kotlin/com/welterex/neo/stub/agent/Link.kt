/*
 * Stand-in for an LLM coding agent's side of the Agent Client Protocol link: JSON-RPC 2.0, one message
 * a line, over stdin/stdout. acp-core's agent session serves one prompt at a time per connection and
 * takes no extension methods, so this small link is written here. Turns (session/prompt) run on worker
 * threads, so a turn can wait on the client's answer to a permission request or a form while other
 * messages, such as session/cancel, keep being served in the order they come. Nothing else may write to
 * stdout.
 */
package com.welterex.neo.stub.agent

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** Writes no null fields, in objects and maps alike. */
val json: ObjectMapper = ObjectMapper().setDefaultPropertyInclusion(
    JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL),
)

/** A JSON-RPC error, sent back as the answer to the request that raised it. */
class RpcError(val code: Int, message: String, val data: Any? = null) : RuntimeException(message)

/** The text of a field, or null when it is missing or JSON null. */
fun JsonNode.text(field: String): String? = get(field)?.takeUnless { it.isNull }?.asText()

fun log(message: String) = System.err.println("neo-stub-agent: $message")

class Link(input: InputStream, private val output: OutputStream) {
    private val reader = input.bufferedReader()
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    private val nextId = AtomicLong()
    private val workers = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    @Volatile private var closed = false

    /** Told on the reading thread of each prompt before its turn starts aside, so that a cancel right behind it is not lost. */
    var promptArriving: (JsonNode) -> Unit = {}

    private fun send(message: Map<String, Any?>) = synchronized(output) {
        output.write(json.writeValueAsBytes(mapOf("jsonrpc" to "2.0") + message))
        output.write('\n'.code)
        output.flush()
    }

    fun notify(method: String, params: Any) = send(mapOf("method" to method, "params" to params))

    /** Sends a request to the client: the future completes with its result, fails with its error, or is cancelled once stdin closes. */
    fun request(method: String, params: Any): CompletableFuture<JsonNode> {
        val id = nextId.incrementAndGet()
        val answer = CompletableFuture<JsonNode>()
        pending[id] = answer
        answer.whenComplete { _, _ -> pending.remove(id) }
        send(mapOf("id" to id, "method" to method, "params" to params))
        if (closed) answer.cancel(false)
        return answer
    }

    /** Reads until stdin closes, then lets started work finish; [handle] answers requests and takes notifications. */
    fun serve(handle: (method: String, params: JsonNode) -> Any?) {
        for (line in reader.lineSequence()) {
            if (line.isBlank()) continue
            val message = runCatching { json.readTree(line) }.getOrElse {
                send(mapOf("id" to null, "error" to mapOf("code" to -32700, "message" to "Parse error")))
                continue
            }
            val id = message["id"]
            val method = message.text("method")
            val params = message["params"] ?: json.createObjectNode()
            when {
                method == null -> {
                    val answer = pending[id?.asLong()] ?: continue
                    val error = message["error"]
                    if (error == null) answer.complete(message["result"] ?: json.nullNode())
                    else answer.completeExceptionally(RpcError(error["code"]?.asInt() ?: 0, error.text("message") ?: "error"))
                }
                id == null -> runCatching { handle(method, params) }.onFailure { log("notification $method failed: $it") }
                // A turn may wait on the client, so it runs aside; all else is answered in the order sent.
                method == "session/prompt" -> {
                    promptArriving(params)
                    workers.execute { send(answer(id, method, params, handle)) }
                }
                else -> send(answer(id, method, params, handle))
            }
        }
        // The client is gone: nothing will answer the agent's requests, but started work still answers.
        closed = true
        pending.values.forEach { it.cancel(false) }
        workers.shutdown()
        workers.awaitTermination(1, TimeUnit.MINUTES)
    }

    private fun answer(id: JsonNode, method: String, params: JsonNode, handle: (String, JsonNode) -> Any?): Map<String, Any?> =
        try {
            mapOf("id" to id, "result" to (handle(method, params) ?: emptyMap<String, Any>()))
        } catch (e: RpcError) {
            mapOf("id" to id, "error" to mapOf("code" to e.code, "message" to e.message, "data" to e.data))
        } catch (e: Exception) {
            log("$method failed: $e")
            mapOf("id" to id, "error" to mapOf("code" to -32603, "message" to (e.message ?: e.toString())))
        }
}
