/*
 * Stand-in for an LLM coding agent's own configuration (its MCP servers, rules, skills and model
 * providers), managed by the client through the extension methods `_<vendor>/<domain>/<action>`
 * (actions list, add, update, remove, setEnabled, and probe and updateModel for a provider's models) under the vendor
 * namespace the client announced in initialize. Entries are kept per domain in <home>/config/<domain>.json;
 * each keeps the fields it was added with. A rule or skill is also written as a file, whose path is listed:
 * <base>/rules/<path> or <base>/skills/<directory>/SKILL.md, the base being the home, or for project scope
 * <session folder>/.neo-stub-agent; removing the entry removes the file. After a change the other sessions are sent
 * `_<vendor>/<domain>/changed`.
 */
package com.welterex.neo.stub.agent

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.core.type.TypeReference
import java.nio.file.Files
import java.nio.file.Path

class NativeConfig(
    private val folder: Path,
    private val vendor: String,
    private val changed: (method: String, bySession: String?) -> Unit,
    private val sessionFolder: (sessionId: String?) -> Path?,
) {
    /** The field that names an entry, per domain. */
    private val keys = mapOf("mcp" to "name", "rules" to "path", "skills" to "directory", "providers" to "providerId")

    /** The API each provider style speaks, as the agent's own provider config names it. */
    private val styleApis = mapOf(
        "openai" to "openai-completions", "anthropic" to "anthropic-messages",
        "gemini" to "google-generative-ai", "ollama" to "openai-completions",
    )

    /** The domains as initialize's `_meta.<vendor>` advertises them. */
    fun advertised(): Map<String, Any> = keys.keys.associateWith { mapOf("version" to 1) }

    /** Answers a method of this namespace; null for any other method. */
    fun handle(method: String, params: JsonNode): Any? {
        val (namespace, domain, action) = Regex("^_([^/]+)/([^/]+)/([^/]+)$").matchEntire(method)?.destructured ?: return null
        if (namespace != vendor || domain !in keys) return null
        val sessionId = params.text("sessionId")
        synchronized(this) {
            val items = load(domain)
            val fields: Map<String, Any?> = json.convertValue(params, object : TypeReference<Map<String, Any?>>() {}) - "sessionId"
            val result: Map<String, Any?> = when (action) {
                "list" -> return mapOf("items" to items.map(::view), "problems" to emptyList<Any>())
                // No endpoint is reached: the models are named after the probed style.
                "probe" -> return mapOf(
                    "baseUrl" to fields["baseUrl"], "listStatus" to "ok",
                    "models" to listOf("small", "large").map { mapOf("id" to "${fields["style"]}-$it") },
                )
                "add" -> {
                    val id = fields[keys.getValue(domain)] as? String ?: refuse("invalid", "A $domain entry needs '${keys[domain]}'")
                    if (items.any { it["id"] == id }) refuse("already_exists", "$id already exists")
                    // As the agent does, a provider added with a style is kept with the API that style speaks.
                    val api = (fields["style"] as? String)?.let { mapOf("api" to (styleApis[it] ?: it)) }.orEmpty()
                    val item = fields + api + ("id" to id) + write(domain, id, fields, sessionId)
                    items += item
                    mapOf("item" to view(item))
                }
                "update", "setEnabled" -> {
                    val index = items.indexOfFirst { it["id"] == fields["id"] }.takeIf { it >= 0 } ?: refuse("not_found", "No ${fields["id"]}")
                    items[index] = if (action == "update") items[index] + fields else {
                        val disabled = (items[index]["disabledIn"] as? Map<*, *>).orEmpty()
                        items[index] + ("disabledIn" to disabled + ((fields["layer"] ?: "global") to (fields["enabled"] == false)))
                    }
                    mapOf("item" to view(items[index]))
                }
                // A provider's model takes the sent attributes; an empty reasoning or a zero limit removes that attribute.
                "updateModel" -> {
                    val index = items.indexOfFirst { it["id"] == fields["id"] }.takeIf { it >= 0 } ?: refuse("not_found", "No ${fields["id"]}")
                    val models = (items[index]["models"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
                    if (models.none { it["id"] == fields["modelId"] }) refuse("not_found", "No model ${fields["modelId"]}")
                    val changes = fields - "id" - "modelId"
                    items[index] = items[index] + ("models" to models.map { model ->
                        if (model["id"] != fields["modelId"]) model else (model + changes).filterValues { it != "" && it != 0 }
                    })
                    mapOf("item" to view(items[index]))
                }
                "remove" -> {
                    val removed = items.firstOrNull { it["id"] == fields["id"] } ?: refuse("not_found", "No ${fields["id"]}")
                    items.remove(removed)
                    (removed["file"] as? String)?.let { Files.deleteIfExists(Path.of(it)) }
                    emptyMap()
                }
                else -> throw RpcError(-32601, "Method not found: $method")
            }
            save(domain, items)
            changed("_$vendor/$domain/changed", sessionId)
            return result + ("applications" to listOfNotNull(sessionId?.let { mapOf("sessionId" to it, "state" to "next_turn") }))
        }
    }

    /** An entry as listed: its own fields, plus where it comes from and what may be done with it. */
    private fun view(item: Map<String, Any?>): Map<String, Any?> {
        val effective = (item["disabledIn"] as? Map<*, *>).orEmpty().values.none { it == true }
        return item + mapOf(
            "name" to (item["name"] ?: item["id"]), "origin" to (item["layer"] ?: "global"), "path" to (item["file"] ?: item["path"]),
            "removable" to true, "toggleable" to true, "effective" to effective,
            "standing" to if (effective) "active" else "disabled",
        )
    }

    /** Writes a rule's or skill's text to its file; the entry keeps the file's path. */
    private fun write(domain: String, id: String, fields: Map<String, Any?>, sessionId: String?): Map<String, Any?> {
        val name = when (domain) { "rules" -> id; "skills" -> "$id/SKILL.md"; else -> return emptyMap() }
        val base = (if (fields["layer"] == "project") sessionFolder(sessionId)?.resolve(".neo-stub-agent") else null) ?: folder.parent
        val file = base.resolve(domain).resolve(name).normalize()
        Files.createDirectories(file.parent)
        Files.writeString(file, fields["text"] as? String ?: "")
        return mapOf("file" to file.toString())
    }

    private fun refuse(reason: String, message: String): Nothing = throw RpcError(-32602, message, mapOf("reason" to reason))

    private fun file(domain: String): Path = folder.resolve("$domain.json")

    private fun load(domain: String): MutableList<Map<String, Any?>> =
        if (Files.isRegularFile(file(domain))) json.readValue(file(domain).toFile(), object : TypeReference<MutableList<Map<String, Any?>>>() {}) else mutableListOf()

    private fun save(domain: String, items: List<Map<String, Any?>>) {
        Files.createDirectories(folder)
        json.writeValue(file(domain).toFile(), items)
    }
}
