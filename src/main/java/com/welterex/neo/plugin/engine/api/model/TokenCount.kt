/*
 * Holds a token total that is never negative, because the private constructor leaves parse as the
 * only way to build one.
 */
package com.welterex.neo.plugin.engine.api.model

@JvmInline
value class TokenCount private constructor(val value: Long) {
    companion object {
        /**
         * Gives null for negative input, so parse(-1) is null while parse(0) is a count.
         */
        fun parse(value: Long): TokenCount? = if (value >= 0) TokenCount(value) else null
    }
}
