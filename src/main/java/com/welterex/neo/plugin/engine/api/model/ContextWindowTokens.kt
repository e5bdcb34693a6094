/*
 * Wraps a context capacity so that only positive values can exist, unlike used tokens, which allow
 * zero.
 */
package com.welterex.neo.plugin.engine.api.model

/** Total token capacity of the active context window. This is a capacity, not usage. */
@JvmInline
value class ContextWindowTokens private constructor(val value: Long) {
    /**
     * For example, parse(0) returns null, while parse(1) succeeds.
     */
    companion object {
        /** Returns positive [value], or `null` instead of fabricating missing capacity. */
        fun parse(value: Long): ContextWindowTokens? = value.takeIf { it > 0 }?.let(::ContextWindowTokens)
    }
}
