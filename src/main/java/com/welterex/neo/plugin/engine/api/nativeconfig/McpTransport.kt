/*
 * Models an MCP server's wire transport as either a local process or a remote endpoint, each with
 * a toString that hides values.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * How an MCP server identifies its transport on the wire. The custom `toString` elides env
 * values / header values so a logged transport never leaks secrets.
 */
sealed interface McpTransport {

    /**
     * A `stdio` transport - a local process. [args] is the ordered argv. [env] unused by Codex.
     */
    data class Stdio(
        val command: String,
        val args: List<String>,
        val env: Map<String, String>,
    ) : McpTransport {

        /**
         * Prints the command and args in full but only the env keys, so env {TOKEN=x} renders as
         * env=[TOKEN].
         */
        override fun toString() =
            "Stdio(${command}, ${args}, env=${env.keys})"
    }

    /**
     * A remote transport. [url] is persisted verbatim (query parameters preserved). Headers:
     * Claude → literal header name → header value; Codex → HTTP header NAME → ENV-VAR name
     * (read only, never authored). [bearerTokenEnv] is Codex-only. At most ONE auth mechanism: a
     * bearer-token env-var reference (`bearerTokenEnv` - Codex only, HTTP) or an OAuth flow
     * (`bearerTokenEnv` null - surfaced via the sign-in state / loginMcpOAuth). Never both.
     */
    data class Remote(
        val kind: McpRemoteKind,
        val url: String,
        val headers: Map<String, String>,
        val bearerTokenEnv: String?,
    ) : McpTransport {

        /**
         * Prints the url and only the header names; bearerTokenEnv is appended as is, or empty
         * when null, so Remote(Http, u, {}, null) renders as Remote(Http, u, headers=[], ).
         */
        override fun toString() =
            "Remote($kind, $url, headers=${headers.keys}, ${bearerTokenEnv ?: ""})"
    }
}
