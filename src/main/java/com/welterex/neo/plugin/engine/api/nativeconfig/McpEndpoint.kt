package com.welterex.neo.plugin.engine.api.nativeconfig

/** Where an MCP server connects: a local `stdio` process, or a remote transport. */
sealed interface McpEndpoint {

    /** A local `stdio` process. */
    data class Stdio(
        val command: String,
        val args: List<String>,
    ) : McpEndpoint

    /**
     * A remote transport. The [url] is persisted verbatim - any query parameters are preserved
     * end-to-end. At most ONE auth mechanism: a bearer-token env-var reference ([bearerTokenEnv])
     * or an OAuth flow (surfaced via the sign-in state / [NativeConfigService.loginMcpOAuth], with
     * [bearerTokenEnv] `null`).
     */
    data class Remote(
        val kind: McpRemoteKind,
        val url: String,
        /** Bearer-token *environment-variable name* (never the token value); `null` for OAuth. */
        val bearerTokenEnv: String?,
    ) : McpEndpoint
}
