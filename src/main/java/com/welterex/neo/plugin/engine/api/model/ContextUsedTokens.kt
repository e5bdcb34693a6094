/*
 * Wraps a token count so that only non-negative counts can exist.
 */
package com.welterex.neo.plugin.engine.api.model

/** Tokens currently in the active context window. */
@JvmInline
value class ContextUsedTokens private constructor(val value: Long) {
    /**
     * For example, parse(0) gives a value, while parse(-1) gives null.
     */
    companion object {
        /** Returns non-negative [value], or `null` instead of fabricating missing usage. */
        fun parse(value: Long): ContextUsedTokens? = value.takeIf { it >= 0 }?.let(::ContextUsedTokens)
    }
}
