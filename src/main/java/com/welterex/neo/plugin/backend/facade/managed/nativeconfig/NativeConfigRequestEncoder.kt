package com.welterex.neo.plugin.backend.facade.managed.nativeconfig

import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.backend.facade.NativeConfigCall
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRemoteKind
import com.welterex.neo.plugin.engine.api.nativeconfig.McpTransport
import com.welterex.neo.plugin.engine.api.nativeconfig.McpTransportKind
import com.welterex.neo.plugin.engine.api.nativeconfig.ModelInput
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderApiKey
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/** Wire form of a domain: its enum name in lower case. */
val NativeConfigDomain.wireName: String get() = name.lowercase()

/*
 * Builds the JSON-RPC-style method name and parameter map for each kind of native-config request,
 * without sending anything. encode picks an action and params for the request subtype through
 * actionOf, then puts the session id in front of them. Helpers turn names into dashed paths, quote
 * skill descriptions as YAML, flatten MCP transports and encode provider keys and models.
 * STYLE_API holds the only lookup table; it is shared by the style-to-api mapping and its inverse
 * styleOf.
 */
/**
 * Turns a semantic [NativeConfigRequest] into a `_explyt/{domain}/{action}` [NativeConfigCall]. Only builds the method name and the
 * params (rule path/skill frontmatter/MCP transport/provider style↔api); the caller adds nothing but what [encode] returns.
 */
object NativeConfigRequestEncoder {
    /**
     * For example, a domain whose wireName is "rules" and action "add" give "_explyt/rules/add".
     */
    fun method(domain: NativeConfigDomain, action: String): String = "$PREFIX/${domain.wireName}/$action"

    fun encode(sessionId: String, request: NativeConfigRequest): NativeConfigCall {
        val (action, params) = actionOf(request)
        // On key clashes the right-hand map wins, but no branch of actionOf puts a "sessionId"
        // key, so the session id always survives.
        return NativeConfigCall(method(request.domain, action), mapOf("sessionId" to sessionId) + params)
    }

    /**
     * Several subtypes share the action "add" or "update". Only the domain in the method name
     * tells them apart, so the params alone do not identify the request.
     */
    private fun actionOf(request: NativeConfigRequest): Pair<String, Map<String, Any?>> = when (request) {
        is NativeConfigRequest.ListItems -> "list" to emptyMap()
        is NativeConfigRequest.SetEnabled -> "setEnabled" to buildMap {
            put("id", request.id)
            // Optional fields are put only when non-null, so a missing value is an absent key,
            // never an explicit null.
            request.layer?.let { put("layer", it.wireName) }
            put("enabled", request.enabled)
        }
        is NativeConfigRequest.Remove -> "remove" to mapOf("id" to request.id)
        is NativeConfigRequest.AddRule -> "add" to mapOf("layer" to request.layer.wireName, "path" to rulePath(request.name), "text" to request.text.ifBlank { "# ${request.name.trim()}" })
        is NativeConfigRequest.AddSkill -> {
            // The dashed name is both the skill's directory and the frontmatter name. Only the
            // description goes through YAML quoting.
            val dir = dashed(request.name)
            "add" to mapOf("layer" to request.layer.wireName, "directory" to dir, "text" to "---\nname: $dir\ndescription: ${yamlString(request.description.trim())}\n---\n")
        }
        is NativeConfigRequest.AddMcp -> "add" to buildMap {
            put("name", request.name)
            put("layer", request.layer.wireName)
            // The transport's keys are merged flat into the top-level params rather than nested.
            putAll(transportParams(request.transport))
            request.enabled?.let { put("enabled", it) }
        }
        is NativeConfigRequest.AddProvider -> "add" to buildMap {
            put("providerId", request.providerId)
            put("style", request.style.id)
            put("baseUrl", request.baseUrl)
            // Each model becomes its own map, with only id required.
            put("models", request.models.map { modelParams(it) })
            request.apiKey?.let { put("apiKey", it.wireValue) }
        }
        is NativeConfigRequest.UpdateMcp -> "update" to mcpUpdateParams(request)
        is NativeConfigRequest.UpdateProvider -> "update" to buildMap {
            put("id", request.id)
            // Here the style is sent as "api" after mapping through STYLE_API, e.g. "anthropic"
            // becomes "anthropic-messages". AddProvider and ProbeProvider send the raw style value
            // instead. A style missing from the table passes through unchanged.
            request.style?.let { put("api", apiOf(it)) }
            request.baseUrl?.let { put("baseUrl", it) }
            request.apiKey?.let { put("apiKey", it.wireValue) }
        }
        is NativeConfigRequest.ProbeProvider -> "probe" to buildMap {
            put("style", request.style.id)
            put("baseUrl", request.baseUrl)
            request.apiKey?.let { put("apiKey", it.wireValue) }
        }
        is NativeConfigRequest.AddModels -> "addModels" to mapOf("id" to request.id, "models" to request.models.map { modelParams(it) })
        is NativeConfigRequest.RemoveModels -> "removeModels" to mapOf("id" to request.id, "modelIds" to request.modelIds)
        is NativeConfigRequest.UpdateModel -> "updateModel" to buildMap {
            put("id", request.id); put("modelId", request.modelId)
            request.reasoning?.let { put("reasoning", it) }
            request.image?.let { put("image", it) }
            request.contextWindow?.let { put("contextWindow", it) }
            request.maxTokens?.let { put("maxTokens", it) }
        }
    }

    private fun mcpUpdateParams(request: NativeConfigRequest.UpdateMcp): Map<String, Any?> = buildMap {
        put("id", request.id)
        request.layer?.let { put("layer", it.wireName) }
        // The value comes from the McpTransportKind constant's name, so renaming a constant
        // changes what is sent.
        request.transport?.let { put("transport", it.name.lowercase()) }   // enum name, lower-cased
        request.command?.let { put("command", it) }
        request.args?.let { put("args", it) }
        request.env?.let { put("env", it) }
        request.url?.let { put("url", it) }
        request.headers?.let { put("headers", it) }
        request.bearerTokenEnv?.let { put("bearerTokenEnv", it) }
    }

    /** dashed(name) + ".md" unless already carries it. */
    private fun rulePath(name: String): String {
        // Stripping first keeps a name that already ends in ".md" from getting it twice:
        // "notes.md" and "notes" both give "notes.md".
        val base = dashed(name).removeSuffix(".md")
        return "$base$MD_SUFFIX"
    }

    /** "diffusion research" → "diffusion-research". */
    private fun dashed(name: String): String = name.trim().replace(WHITESPACE, "-")

    /** SnakeYAML double-quoted scalar, so the description is quoted/escaped (":", newlines, `#`, unicode). */
    private fun yamlString(value: String): String {
        // The unlimited width and disabled line splitting keep a long description on one line,
        // inside the frontmatter's single "description:" line.
        val options = DumperOptions().apply { defaultScalarStyle = DumperOptions.ScalarStyle.DOUBLE_QUOTED; width = Int.MAX_VALUE; splitLines = false }
        // dump ends its output with a newline; trimEnd drops it so the string fits inline. For
        // example, "a: b" comes back as "\"a: b\"".
        return Yaml(options).dump(value).trimEnd()
    }

    private fun transportParams(transport: McpTransport): Map<String, Any?> = buildMap {
        when (transport) {
            is McpTransport.Stdio -> {
                put("transport", "stdio")
                put("command", transport.command)
                // Empty args or env are left out entirely rather than sent as empty collections.
                if (transport.args.isNotEmpty()) put("args", transport.args)
                if (transport.env.isNotEmpty()) put("env", transport.env)
            }
            is McpTransport.Remote -> {
                // A remote transport's kind becomes the "transport" value, "http" or "sse".
                put("transport", transport.kind.wireName)
                put("url", transport.url)
                if (transport.headers.isNotEmpty()) put("headers", transport.headers)
                transport.bearerTokenEnv?.let { put("bearerTokenEnv", it) }
            }
        }
    }

    private val McpRemoteKind.wireName: String get() = when (this) { McpRemoteKind.Http -> "http"; McpRemoteKind.Sse -> "sse" }

    /** `apiKey` is either a literal string or an `{env: NAME}` reference object. */
    private val ProviderApiKey.wireValue: Any get() = when (this) {
        is ProviderApiKey.Literal -> value
        is ProviderApiKey.Env -> mapOf("env" to name)
    }

    /** ProviderStyle ↔ openclaw `api` (protocol). Inverses differ: openai-responses survives the round-trip, ollama does not. */
    private fun apiOf(style: ProviderStyle): String = STYLE_API[style.id] ?: style.id

    /** Inverse of [apiOf]: openclaw `api` → ProviderStyle; null when no style maps to it. */
    fun styleOf(api: String?): ProviderStyle? = STYLE_API.entries.firstOrNull { it.value == api }?.key?.let { ProviderStyle(it) }

    /**
     * linkedMapOf keeps insertion order, and styleOf takes the first match. "openai-completions"
     * therefore maps back to "openai", not "ollama". Moving "ollama" above "openai" would change
     * that result.
     */
    private val STYLE_API = linkedMapOf(
        "openai" to "openai-completions",
        "openai-responses" to "openai-responses",
        "anthropic" to "anthropic-messages",
        "gemini" to "google-generative-ai",
        "ollama" to "openai-completions",   // ollama is OpenAI-compatible
    )

    private val ConfigLayer.wireName: String get() = when (this) { ConfigLayer.Project -> "project"; ConfigLayer.Global -> "global" }

    /**
     * Capability fields are sent only when set, the same way as in UpdateModel.
     */
    private fun modelParams(model: ModelInput): Map<String, Any?> = buildMap {
        put("id", model.id)
        model.reasoning?.let { put("reasoning", it) }
        model.image?.let { put("image", it) }
        model.contextWindow?.let { put("contextWindow", it) }
        model.maxTokens?.let { put("maxTokens", it) }
    }

    private const val PREFIX = "_explyt"
    private const val MD_SUFFIX = ".md"
    /**
     * Any run of whitespace collapses to a single dash, so "a \t b" becomes "a-b".
     */
    private val WHITESPACE = "\\s+".toRegex()
}
