package com.welterex.neo.plugin.engine.api.nativeconfig

/** Domain-specific facts of a [NativeConfigItem]. */
sealed interface NativeConfigItemDetail {
    /**
     * MCP server detail: the live [runtime] status, the [standing] and [approval] of the server,
     * and its [endpoint], if known.
     */
    data class Mcp(
        val runtime: McpRuntimeStatus?,
        val standing: McpStanding = McpStanding.Other,
        val approval: McpApproval = McpApproval.Other,
        val endpoint: McpEndpoint? = null,
    ) : NativeConfigItemDetail

    /**
     * Provider detail: the models, the optional preset [style], and the optional [baseUrl].
     */
    data class Provider(
        val models: List<ModelInput>,
        val style: ProviderStyle? = null,
        val baseUrl: String? = null,
    ) : NativeConfigItemDetail

    /** Skill detail: description and the skill-file path. */
    data class Skill(val description: String?, val path: String? = null) : NativeConfigItemDetail

    /** Rule detail: the rules-file path. */
    data class Rule(val path: String?) : NativeConfigItemDetail
}
