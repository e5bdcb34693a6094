/*
 * Adapts the managed agent's native-config protocol to the generic port. The client announces its
 * protocol version in `clientMeta`, and the agent's reply metadata is read back to find which
 * domains it serves at that same version. Calls and answers pass through unchanged to the encoder
 * and decoder objects. JSON-RPC errors become failures, and change notifications are matched by
 * method name and reduced to a session id. The object holds no mutable state.
 */
package com.welterex.neo.plugin.backend.facade.managed.nativeconfig

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.NativeConfigFailures
import com.welterex.neo.plugin.backend.facade.NativeConfigCall
import com.welterex.neo.plugin.backend.facade.NativeConfigPort
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle

/**
 * Native config port of the managed agent: owns the client identity ([clientMeta])
 * and maps the agent's errors to failures ([failure]).
 */
object ManagedAgentNativeConfig : NativeConfigPort {

    /** Reserved vendor namespace in the capability metadata. */
    private const val META_KEY = "explyt"

    /** Version key inside the namespace's per-domain segment. */
    private const val VERSION_KEY = "version"

    /** The only protocol version this client implements. */
    private const val SUPPORTED_VERSION = 1

    /** JSON-RPC "Method not found" — the agent has no native-config surface at all. */
    private const val METHOD_NOT_FOUND = -32601

    /** The agent's `data.reason` values, mapped to the failure they stand for. */
    private val failures: Map<String, (String) -> NativeConfigFailures> = mapOf(
        "invalid" to NativeConfigFailures::Rejected,
        "not_found" to NativeConfigFailures::Rejected,
        "already_exists" to NativeConfigFailures::Rejected,
        "readonly" to NativeConfigFailures::Rejected,
        "not_discoverable" to NativeConfigFailures::Rejected,
        "wildcard_exclusion" to NativeConfigFailures::Rejected,
        "blocked_by_policy" to NativeConfigFailures::Rejected,
    )

    /**
     * Sent as {"explyt": {"management": {"version": 1}}}.
     */
    override val clientMeta: Map<String, Any> = mapOf(META_KEY to mapOf("management" to mapOf(VERSION_KEY to SUPPORTED_VERSION)))

    /**
     * Maps each notification method name that the encoder builds for a domain with "changed" back
     * to that domain; if two domains produced the same name, `associateBy` would keep the later
     * one.
     */
    override val changedMethods: Map<String, NativeConfigDomain> =
        NativeConfigDomain.entries.associateBy { NativeConfigRequestEncoder.method(it, "changed") }

    override val providerStyles: List<ProviderStyle> = listOf("openai", "openai-responses", "anthropic", "gemini", "ollama").map(::ProviderStyle)

    override fun advertisedDomains(agentMeta: Map<*, *>?): Set<NativeConfigDomain> {
        // A missing or non-map vendor entry, or null metadata, yields an empty set.
        val vendor = agentMeta?.get(META_KEY) as? Map<*, *> ?: return emptySet()
        // For example, {"explyt": {"x": {"version": 1}}} selects the domain whose wire name is
        // "x"; version 2 or a missing version drops it.
        return NativeConfigDomain.entries.filter { supportsVersion(vendor, it.wireName) }.toSet()
    }

    override fun parseChange(params: Any?): String? {
        // Yields null when params is not a map or sessionId is absent or not a string.
        return (params as? Map<*, *>)?.get("sessionId") as? String
    }

    override fun encode(sessionId: String, request: NativeConfigRequest): NativeConfigCall {
        return NativeConfigRequestEncoder.encode(sessionId, request)
    }

    override fun decode(request: NativeConfigRequest, answer: Any?): NativeConfigResult {
        return NativeConfigResultDecoder.decode(request, answer)
    }

    override fun failure(code: Int, message: String, data: Any?): Failure {
        // Checked before `data`, so this code always means Unsupported.
        if (code == METHOD_NOT_FOUND) return NativeConfigFailures.Unsupported(message)
        val reason = (data as? Map<*, *>)?.get("reason")
        // Non-map data, or a reason missing from the table, falls back to Unknown.
        return failures[reason]?.invoke(message) ?: Failure.Unknown(message)
    }

    private fun supportsVersion(thisMap: Map<*, *>, key: String): Boolean {
        val domain = thisMap[key] as? Map<*, *>
        // `toInt` truncates, so 1.0 and 1.5 both match version 1.
        return (domain?.get(VERSION_KEY) as? Number)?.toInt() == SUPPORTED_VERSION
    }
}
