/*
 * Wraps a backend session id string, validated when constructed.
 */
package com.welterex.neo.plugin.engine.api.model

/** Identifier of a backend session. Must not be blank. */
@JvmInline
public value class BackendSessionId(public val value: String) {
    init {
        // Whitespace-only ids fail too, throwing IllegalArgumentException.
        require(value.isNotBlank()) { "Backend session id must not be blank" }
    }
}
