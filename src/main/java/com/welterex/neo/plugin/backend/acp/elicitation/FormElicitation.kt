/*
 * Pairs a decoded request with its session id when supported; otherwise carries only a reason
 * string.
 */
package com.welterex.neo.plugin.backend.acp.elicitation

import com.welterex.neo.plugin.engine.api.host.ElicitationRequest

// Result of decoding one ACP elicitation request. Sealed so callers `when`
// exhaustively (no silent fall-through).
sealed interface FormElicitation {
    data class Supported(
        val sessionId: String,
        val request: ElicitationRequest,
    ) : FormElicitation

    /**
     * No session id is kept on this path.
     */
    data class Unsupported(val reason: String) : FormElicitation
}
