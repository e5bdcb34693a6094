/*
 * Stand-in for an LLM coding agent's turn: one session/prompt. Nothing is canned: the answer is worked
 * out from the prompt's own text and attachments and streamed as message chunks (after reasoning chunks
 * when the thinking level asks for them). A line starting with a command word (a leading slash is
 * allowed) does agent work instead:
 *   edit <path> <text>         append a line to a file (created if missing), or
 *   edit <path> <old> => <new> replace text in it: a tool call carrying the diff; in Ask mode the
 *                              client is asked first (session/request_permission), Plan mode changes nothing
 *   ask <question>             a form (elicitation/create) offering the question's "a or b" choices, else yes/no
 *   stream [parts]             a long answer, streamed slowly, so that cancel can be tried
 *   title <text>               names the session (otherwise its first prompt does)
 *   usage                      the session's token totals so far
 *   fail [message]             the turn fails the first time; the same prompt sent again succeeds
 * Each turn ends with a usage update (context used and window) and token counts in the answer's _meta.
 */
package com.welterex.neo.stub.agent

import com.fasterxml.jackson.databind.JsonNode
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

/** What available_commands_update offers the client's slash menu. */
val COMMANDS = listOf(
    command("edit", "Edit a file: append a line, or replace <old> => <new>", "<path> <text> | <path> <old> => <new>"),
    command("ask", "Ask you a question through a form", "<question, e.g. tabs or spaces?>"),
    command("stream", "Stream a long answer (try cancel)", "[parts]"),
    command("title", "Name this session", "<title>"),
    command("usage", "Token totals of this session", null),
    command("fail", "Fail this turn once; sent again, it succeeds", "[message]"),
)

private fun command(name: String, description: String, hint: String?) =
    mapOf("name" to name, "description" to description, "input" to hint?.let { mapOf("hint" to it) })

private val COMMAND_LINE = Regex("^/?(edit|ask|stream|title|usage|fail)(?:\\s+(.*))?$", RegexOption.IGNORE_CASE)
private val WORD = Regex("[\\p{L}\\p{N}_']+")

class Turn(
    private val session: StubSession,
    private val prompt: JsonNode,
    private val link: Link,
    private val forms: Boolean,
    private val send: (String, Map<String, Any?>) -> Unit,
) {
    @Volatile private var cancelled = false
    private val waits: MutableSet<CompletableFuture<JsonNode>> = ConcurrentHashMap.newKeySet()
    private val reply = StringBuilder()
    private val thoughts = StringBuilder()
    private val messageId = UUID.randomUUID().toString()
    private val thoughtId = UUID.randomUUID().toString()
    private val model get() = session.config.getValue(MODEL.id)
    private val mode get() = session.config.getValue(MODE.id)

    /** session/cancel: stops streaming and stops waiting on the client. */
    fun cancel() {
        cancelled = true
        waits.forEach { it.cancel(false) }
    }

    fun run(): Map<String, Any?> {
        val text = prompt.filter { it.text("type") == "text" }.joinToString("\n") { it.text("text").orEmpty() }
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
        val commands = lines.mapNotNull { line -> COMMAND_LINE.matchEntire(line)?.let { it.groupValues[1].lowercase() to it.groupValues[2].trim() } }
        val talk = lines.filter { !COMMAND_LINE.matches(it) }
        if (commands.any { it.first == "fail" } && session.failedOnce.add(text)) {
            throw RpcError(-32603, commands.first { it.first == "fail" }.second.ifEmpty { "The stand-in agent failed this turn on request" })
        }
        if (session.title == null) retitle((talk.firstOrNull() ?: lines.firstOrNull() ?: "").split(Regex("\\s+")).take(6).joinToString(" "))
        think(lines)
        val attached = attachments()
        if (talk.isNotEmpty() || commands.isEmpty() && attached == 0) answer(talk)
        for ((name, argument) in commands) {
            if (cancelled) break
            when (name) {
                "edit" -> edit(argument)
                "ask" -> ask(argument)
                "stream" -> stream(argument.toIntOrNull()?.coerceIn(1, 1000) ?: 60, talk)
                "title" -> if (argument.isEmpty()) say("Give the title after the word: `title <text>`.") else {
                    retitle(argument)
                    say("This session is now called **$argument**.")
                }
                "usage" -> say("This session used ${session.inputTokens} input and ${session.outputTokens} output tokens " +
                    "over ${session.history.count { it.role == "user" }} earlier turns; its context holds " +
                    "${session.history.sumOf { tokens(it.text) }} of ${contextWindow(model)} tokens.")
                "fail" -> say("This prompt failed once before; sent again, it goes through.")
            }
        }
        return finish(text)
    }

    private fun retitle(title: String) {
        if (title.isBlank()) return
        session.title = title
        send(session.id, mapOf("sessionUpdate" to "session_info_update", "title" to title, "updatedAt" to Instant.now().toString()))
    }

    /** Reasoning chunks: a summary at Low, a note on every line at High. */
    private fun think(lines: List<String>) {
        val level = session.config.getValue(THINKING.id)
        if (level == "off") return
        val notes = if (level == "low") {
            listOf("The prompt has ${lines.size} line(s) and ${lines.sumOf { WORD.findAll(it).count() }} words; " +
                "${lines.count { COMMAND_LINE.matches(it) }} of the lines are commands.")
        } else {
            lines.mapIndexed { i, line ->
                val kind = COMMAND_LINE.matchEntire(line)?.let { "the command `${it.groupValues[1].lowercase()}`" }
                    ?: if (line.endsWith("?")) "a question" else "a statement of ${WORD.findAll(line).count()} words"
                "Line ${i + 1} is $kind."
            }
        }
        notes.forEach { note -> stream("agent_thought_chunk", "$note\n", thoughts) }
    }

    /** Describes each attachment (mention, embedded text, image); answers how many there were. */
    private fun attachments(): Int {
        val blocks = prompt.filter { it.text("type") != "text" }
        blocks.forEach { block ->
            when (block.text("type")) {
                "resource_link" -> {
                    val lines = runCatching { Files.readAllLines(localPath(block.text("uri").orEmpty())).size }.getOrNull()
                    say("You mentioned **${block.text("name")}** (`${block.text("uri")}`" + (lines?.let { ", $it lines" } ?: "") + ").")
                }
                "resource" -> {
                    val resource = block["resource"]
                    val uri = resource?.text("uri").orEmpty()
                    val content = resource?.text("text")
                    if (content == null) say("You attached binary content from `$uri`.") else {
                        val language = uri.substringBefore('#').substringAfterLast('.', "").takeIf { it.length in 1..5 }.orEmpty()
                        val shown = content.lines().take(8).joinToString("\n")
                        say("You attached ${content.lines().size} line(s) from `$uri`; they begin:\n\n```$language\n$shown\n```")
                    }
                }
                "image" -> say("You attached an image (${block.text("mimeType")}, ${block.text("data").orEmpty().length * 3 / 4} bytes).")
                else -> say("You sent a `${block.text("type")}` block, which I don't read.")
            }
        }
        return blocks.size
    }

    private fun localPath(uri: String): Path = uri.substringBefore('#').let { if (it.startsWith("file:")) Path.of(URI(it)) else Path.of(it) }

    /** The answer to plain text: what the text is made of. */
    private fun answer(talk: List<String>) {
        val words = talk.flatMap { line -> WORD.findAll(line).map { it.value }.toList() }
        if (words.isEmpty()) {
            say("Your prompt has no words for me to work with.")
            return
        }
        val common = words.groupingBy { it.lowercase() }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).take(3)
        val questions = talk.filter { it.endsWith("?") }
        say(buildString {
            append("You wrote ${words.size} word(s) in ${talk.size} line(s)")
            append(if (questions.isEmpty()) ".\n\n" else ", asking ${questions.size} question(s): _${questions.first()}_\n\n")
            common.forEach { append("- `${it.key}` × ${it.value}\n") }
            append("\nThe longest word is **${words.maxBy { it.length }}**; your first line backwards reads `${talk.first().reversed()}`.\n\n")
            append("_${MODEL.choices.first { it.value == model }.name}, ${mode} mode, thinking ${session.config[THINKING.id]}._")
        })
    }

    private fun stream(parts: Int, talk: List<String>) {
        val words = talk.flatMap { line -> WORD.findAll(line).map { it.value }.toList() }.ifEmpty { session.title.orEmpty().split(' ').filter(String::isNotEmpty) }.ifEmpty { listOf("stream") }
        for (part in 1..parts) {
            if (cancelled) return
            val rotated = words.indices.map { words[(it + part) % words.size] }
            say("**Part $part of $parts** (${part * 100 / parts}%): ${rotated.joinToString(" ")}.", delay = 60)
        }
    }

    /** Edits [argument]'s file as a tool call carrying the diff, after the client allows it (Ask mode). */
    private fun edit(argument: String) {
        val path = argument.substringBefore(' ').trim()
        val change = argument.substringAfter(' ', "").trim()
        if (path.isEmpty() || change.isEmpty()) {
            say("Tell me the file and the change: `edit <path> <text>` or `edit <path> <old> => <new>`.")
            return
        }
        val file = Path.of(session.cwd).resolve(path).normalize()
        val old = if (Files.isRegularFile(file)) Files.readString(file) else null
        val new = if (" => " in change) {
            val (from, to) = change.split(" => ", limit = 2)
            if (old == null || from !in old) {
                say("`$path` has no `$from` to replace.")
                return
            }
            old.replace(from, to)
        } else {
            (old?.let { if (it.isEmpty() || it.endsWith("\n")) it else "$it\n" } ?: "") + change + "\n"
        }
        val callId = "edit-${UUID.randomUUID()}"
        val diff = mapOf("type" to "diff", "path" to file.toString(), "oldText" to old, "newText" to new)
        val call = mapOf(
            "toolCallId" to callId, "title" to "Edit $path", "kind" to "edit", "status" to "pending",
            "content" to listOf(diff), "locations" to listOf(mapOf("path" to file.toString())),
            "rawInput" to mapOf("path" to file.toString(), "change" to change),
        )
        send(session.id, mapOf("sessionUpdate" to "tool_call") + call)
        val refusal = when {
            mode == "plan" -> "Plan mode: `$path` is left as it is; the diff shows what I would change."
            mode == "edit" || session.editsAllowed -> null
            else -> {
                val answer = request("session/request_permission", mapOf(
                    "sessionId" to session.id, "toolCall" to call,
                    "options" to listOf(
                        mapOf("optionId" to "allow", "name" to "Allow", "kind" to "allow_once"),
                        mapOf("optionId" to "allow-always", "name" to "Always allow edits", "kind" to "allow_always"),
                        mapOf("optionId" to "reject", "name" to "Reject", "kind" to "reject_once"),
                    ),
                ))?.get("outcome")
                val option = answer?.takeIf { it.text("outcome") == "selected" }?.text("optionId")
                if (option == null) cancelled = true
                if (option == "allow-always") session.editsAllowed = true
                when (option) {
                    null -> "The edit of `$path` was cancelled."
                    "reject" -> "You rejected the edit of `$path`; it is left as it is."
                    else -> null
                }
            }
        }
        if (refusal != null) {
            send(session.id, mapOf("sessionUpdate" to "tool_call_update", "toolCallId" to callId, "status" to "failed"))
            if (!cancelled) say(refusal)
            return
        }
        Files.createDirectories(file.parent)
        Files.writeString(file, new)
        send(session.id, mapOf("sessionUpdate" to "tool_call_update", "toolCallId" to callId, "status" to "completed", "content" to listOf(diff)))
        val before = old?.lines()?.size ?: 0
        say("Edited `$path`: ${if (old == null) "created it with" else "it now has"} ${new.lines().size - 1} line(s)" +
            (if (old == null) "." else " (was ${before - 1})."))
    }

    /** Asks through a form: the choices are the question's "a, b or c" parts (after a colon, if any), else yes and no. */
    private fun ask(question: String) {
        if (question.isEmpty()) return say("Give the question after the word: `ask <question>`.")
        if (!forms) return say("I would ask \"$question\", but this client takes no forms.")
        val choices = question.substringAfter(':').trim().trimEnd('?', '.', '!').split(Regex(",\\s*|\\s+or\\s+"))
            .map(String::trim).filter(String::isNotEmpty).distinct().takeIf { it.size >= 2 } ?: listOf("yes", "no")
        val schema = mapOf(
            "type" to "object",
            "properties" to mapOf("answer" to mapOf(
                "type" to "string", "title" to question,
                "oneOf" to choices.map { mapOf("const" to it, "title" to it) },
            )),
            "required" to listOf("answer"),
        )
        val answer = request("elicitation/create", mapOf("sessionId" to session.id, "mode" to "form", "message" to question, "requestedSchema" to schema))
            ?: return
        when (answer.text("action")) {
            "accept" -> say("You answered **${answer["content"]?.text("answer")}** to \"$question\".")
            "decline" -> say("You declined to answer \"$question\".")
            else -> say("The question \"$question\" was dismissed.")
        }
    }

    /** A request to the client; null when the turn is cancelled meanwhile or the client answers with an error. */
    private fun request(method: String, params: Map<String, Any?>): JsonNode? {
        val answer = link.request(method, params)
        waits += answer
        if (cancelled) answer.cancel(false)
        return try {
            answer.get()
        } catch (e: CancellationException) {
            null
        } catch (e: ExecutionException) {
            say("The client answered `$method` with an error: ${e.cause?.message}")
            null
        } finally {
            waits -= answer
        }
    }

    private fun say(text: String, delay: Long = if (model == "stub-large") 8 else 20) =
        stream("agent_message_chunk", "$text\n\n", reply, delay)

    /** Streams [text] in chunks (a word each on the large model, four on the small one) until cancelled. */
    private fun stream(kind: String, text: String, into: StringBuilder, delay: Long = 10) {
        val size = if (model == "stub-large") 1 else 4
        for (chunk in Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.chunked(size)) {
            if (cancelled) return
            val piece = chunk.joinToString("")
            into.append(piece)
            send(session.id, mapOf("sessionUpdate" to kind, "messageId" to if (into === thoughts) thoughtId else messageId, "content" to mapOf("type" to "text", "text" to piece)))
            Thread.sleep(delay)
        }
    }

    /** Stores the turn and reports its usage: context used and window, and token counts in the answer's _meta. */
    private fun finish(text: String): Map<String, Any?> {
        val prior = session.history.sumOf { tokens(it.text) }
        val input = tokens(text) + prompt.filter { it.text("type") != "text" }.sumOf { tokens(it.toString()) }
        val output = tokens(reply.toString())
        val reasoning = tokens(thoughts.toString())
        session.history += Message("user", text)
        if (reply.isNotEmpty()) session.history += Message("agent", reply.toString().trimEnd())
        session.inputTokens += prior + input
        session.outputTokens += output + reasoning
        session.updatedAt = Instant.now().toString()
        val used = session.history.sumOf { tokens(it.text) }
        send(session.id, mapOf("sessionUpdate" to "usage_update", "used" to used, "size" to contextWindow(model)))
        val counts = mapOf(
            "inputTokens" to prior + input, "cachedInputTokens" to prior, "cachedWriteTokens" to input,
            "outputTokens" to output, "reasoningOutputTokens" to reasoning,
        )
        return mapOf("stopReason" to if (cancelled) "cancelled" else "end_turn", "_meta" to mapOf("quota" to mapOf("token_count" to counts)))
    }
}
