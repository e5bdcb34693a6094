/*
 * Converts the loosely typed answer from the sidecar into a typed NativeConfigResult. The
 * converter is chosen by the request kind: item listings, provider probes, or change results.
 * Listings build each item from its own map. Extra runtime data comes from a separate "chat" map
 * keyed by item id, and reported problems are split between item rows and the panel. Each string
 * code maps to an enum value, and unknown codes fall back to a default instead of failing.
 */
package com.welterex.neo.plugin.backend.facade.managed.nativeconfig

import com.welterex.neo.plugin.engine.api.nativeconfig.Application
import com.welterex.neo.plugin.engine.api.nativeconfig.ApplicationState
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.ItemOrigin
import com.welterex.neo.plugin.engine.api.nativeconfig.McpApproval
import com.welterex.neo.plugin.engine.api.nativeconfig.McpEndpoint
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRemoteKind
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRuntimeState
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRuntimeStatus
import com.welterex.neo.plugin.engine.api.nativeconfig.McpStanding
import com.welterex.neo.plugin.engine.api.nativeconfig.ModelInput
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.welterex.neo.plugin.engine.api.nativeconfig.ProbeListStatus

/**
 * Turns the sidecar's answer object into a [NativeConfigResult].
 *
 * Decoding is total on shape: a malformed optional field degrades to null or
 * an `Other`-style fallback instead of throwing.
 */
internal object NativeConfigResultDecoder {
    fun decode(
        request: NativeConfigRequest,
        answer: Any?,
    ): NativeConfigResult {
        // Any answer that is not a map is treated as empty, so every field reads as missing and
        // the result is built from defaults rather than throwing.
        val fields = answer as? Map<*, *> ?: emptyMap<String, Any>()
        // Every request kind other than ListItems and ProbeProvider is answered with Changed,
        // which holds the changed item (null when "item" is not a map) and the per-session
        // applications.
        return when (request) {
            is NativeConfigRequest.ListItems -> listing(request.domain, fields)
            is NativeConfigRequest.ProbeProvider ->
                NativeConfigResult.Probed(
                    modelIds = maps(fields, "models").mapNotNull { string(it, "id") },
                    listStatus = probeStatus(string(fields, "listStatus")),
                    baseUrl = string(fields, "baseUrl").orEmpty(),
                )
            else ->
                NativeConfigResult.Changed(
                    item = (fields["item"] as? Map<*, *>)?.let { item(request.domain, it, emptyMap<Any?, Any?>()) },
                    applications = maps(fields, "applications").map { application(it) },
                )
        }
    }

    private fun listing(
        domain: NativeConfigDomain,
        fields: Map<*, *>,
    ): NativeConfigResult.Listing {
        // The "chat" map holds runtime data keyed by item id; detail only reads it for Mcp items,
        // to fill in the connection status.
        val chat = fields["chat"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        // Entries without a string "id" are dropped here, so every listed item has an id that
        // problems can bind to.
        val items = maps(fields, "items").mapNotNull { item(domain, it, chat) }
        val problems = (fields["problems"] as? List<*>).orEmpty().filterNotNull()
        val owners = items.map { it.id }.toSet()
        // A problem keyed to a listed item's id binds to that row; any other
        // is a panel-level notice.
        val (bound, panel) =
            problems.partition {
                // A problem that is not a map, or has no string "id", always goes to the panel
                // list. For example, {"id":"x"} binds to a row only when an item "x" was listed.
                val id = (it as? Map<*, *>)?.let { map -> string(map, "id") }
                id != null && id in owners
            }
        // The cast and the id lookup cannot fail here, because only maps whose "id" matched a
        // listed item ended up in bound.
        val byId = bound.groupBy({ string(it as Map<*, *>, "id") }, { problemText(it) })
        return NativeConfigResult.Listing(
            items =
                items.map { item ->
                    val found = byId[item.id]
                    // Items with no bound problem are returned unchanged, keeping the problems
                    // value they were built with.
                    if (found != null) item.copy(problems = found) else item
                },
            problems = panel.map { problemText(it) },
        )
    }

    private fun item(
        domain: NativeConfigDomain,
        fields: Map<*, *>,
        chat: Map<*, *>,
    ): NativeConfigItem? {
        // Returning null drops the entry from listings, or makes Changed.item null.
        val id = string(fields, "id") ?: return null
        val disabledIn = fields["disabledIn"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        return NativeConfigItem(
            id = id,
            name = string(fields, "name") ?: id,
            origin = origin(string(fields, "origin")),
            removable = fields["removable"] == true,
            toggleable = fields["toggleable"] == true,
            disabledIn =
                buildSet {
                    // Only a literal Boolean true counts as disabled, so a missing key, a string
                    // "true" or any other value leaves that layer enabled.
                    if (disabledIn["project"] == true) add(ConfigLayer.Project)
                    if (disabledIn["global"] == true) add(ConfigLayer.Global)
                },
            effective = fields["effective"] == true,
            detail = detail(domain, fields, chat[id] as? Map<*, *>),
        )
    }

    /**
     * Builds the domain-specific part of an item; the when covers every NativeConfigDomain value.
     */
    private fun detail(
        domain: NativeConfigDomain,
        fields: Map<*, *>,
        chat: Map<*, *>?,
    ): NativeConfigItemDetail =
        when (domain) {
            NativeConfigDomain.Skills ->
                NativeConfigItemDetail.Skill(
                    string(fields, "description"),
                    string(fields, "path"),
                )
            NativeConfigDomain.Rules ->
                NativeConfigItemDetail.Rule(string(fields, "path"))
            NativeConfigDomain.Mcp ->
                NativeConfigItemDetail.Mcp(
                    runtime = chat?.let { McpRuntimeStatus(runtimeState(string(it, "status") ?: return@let null), string(it, "reason")) },
                    standing = standing(string(fields, "standing")),
                    approval = approval(string(fields, "approval")),
                    endpoint = endpoint(fields),
                )
            NativeConfigDomain.Providers ->
                NativeConfigItemDetail.Provider(
                    models = maps(fields, "models").mapNotNull { model(it) },
                    style = NativeConfigRequestEncoder.styleOf(string(fields, "api")),
                    baseUrl = string(fields, "baseUrl"),
                )
        }

    /**
     * A model without a string id is skipped. Numbers of any kind are cut to Int, so 128000.0
     * becomes 128000, and a non-Boolean "image" becomes null.
     */
    private fun model(fields: Map<*, *>): ModelInput? {
        val id = string(fields, "id") ?: return null
        return ModelInput(
            id = id,
            image = fields["image"] as? Boolean,
            contextWindow = (fields["contextWindow"] as? Number)?.toInt(),
            maxTokens = (fields["maxTokens"] as? Number)?.toInt(),
            reasoning = string(fields, "reasoning"),
        )
    }

    /**
     * Returns null when the transport is missing or unknown, or when the field it requires
     * ("command" for stdio, "url" for sse/http) is missing. List entries in "args" that are not
     * strings are left out.
     */
    private fun endpoint(fields: Map<*, *>): McpEndpoint? =
        when (string(fields, "transport") ?: return null) {
            "stdio" ->
                McpEndpoint.Stdio(
                    command = string(fields, "command") ?: return null,
                    args = (fields["args"] as? List<*>).orEmpty().filterIsInstance<String>(),
                )
            "sse", "http" ->
                McpEndpoint.Remote(
                    kind = if (string(fields, "transport") == "sse") McpRemoteKind.Sse else McpRemoteKind.Http,
                    url = string(fields, "url") ?: return null,
                    bearerTokenEnv = string(fields, "bearerTokenEnv"),
                )
            else -> null
        }

    /**
     * A missing sessionId becomes an empty string, and a missing or unrecognised state counts as
     * Applied.
     */
    private fun application(fields: Map<*, *>): Application =
        Application(
            sessionId = string(fields, "sessionId").orEmpty(),
            state =
                when (string(fields, "state")) {
                    "deferred" -> ApplicationState.Deferred
                    "pending" -> ApplicationState.Pending
                    "next_turn" -> ApplicationState.NextTurn
                    else -> ApplicationState.Applied
                },
            reason = string(fields, "reason"),
        )

    /**
     * Several spellings ("not_connected", "not-connected", "not connected") all map to
     * NotConnected; any other value maps to Other.
     */
    private fun runtimeState(value: String) =
        when (value) {
            "not_connected" -> McpRuntimeState.NotConnected
            "connected" -> McpRuntimeState.Connected
            "needs-auth" -> McpRuntimeState.NeedsAuth
            "failed" -> McpRuntimeState.Failed
            "blocked" -> McpRuntimeState.Blocked
            "disabled" -> McpRuntimeState.Disabled
            "not-connected", "not connected" -> McpRuntimeState.NotConnected
            "cached" -> McpRuntimeState.Cached
            else -> McpRuntimeState.Other
        }

    private fun standing(value: String?) =
        when (value) {
            "active" -> McpStanding.Active
            "disabled" -> McpStanding.Disabled
            else -> McpStanding.Other
        }

    private fun approval(value: String?) =
        when (value) {
            "not_needed" -> McpApproval.NotNeeded
            "required" -> McpApproval.Required
            "allowed" -> McpApproval.Allowed
            "denied" -> McpApproval.Denied
            else -> McpApproval.Other
        }

    /**
     * Any value that is neither "project" nor "global", including null, is treated as Builtin.
     */
    private fun origin(value: String?) =
        when (value) {
            "project" -> ItemOrigin.Project
            "global" -> ItemOrigin.Global
            else -> ItemOrigin.Builtin
        }

    /**
     * A missing or unrecognised list status maps to Other, so Probed always has a status.
     */
    private fun probeStatus(value: String?) =
        when (value) {
            "ok" -> ProbeListStatus.Ok
            "unsupported" -> ProbeListStatus.Unsupported
            "unauthorized" -> ProbeListStatus.Unauthorized
            "unreachable" -> ProbeListStatus.Unreachable
            else -> ProbeListStatus.Other
        }

    /**
     * A problem map with a string "message" yields that message; anything else, including a map
     * without one, yields the toString of the whole value.
     */
    private fun problemText(problem: Any): String = (problem as? Map<*, *>)?.let { string(it, "message") } ?: problem.toString()

    /**
     * Returns null for a missing key and for a non-string value, such as a number.
     */
    private fun string(
        map: Map<*, *>,
        key: String,
    ): String? = map[key] as? String

    /**
     * Returns an empty list when the key is missing or holds no list; entries that are not maps
     * are skipped without an error.
     */
    private fun maps(
        map: Map<*, *>,
        key: String,
    ): List<Map<*, *>> = (map[key] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
}
