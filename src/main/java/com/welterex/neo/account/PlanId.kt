/*
 * Wraps a plan id string that is checked to be non-empty and whitespace-free on every
 * construction.
 */
package com.welterex.neo.account

/** The identity of a plan. */
@JvmInline
value class PlanId(val value: String) {
    companion object {
        /**
         * Returns null instead of throwing, for example for "a b" or an empty string.
         */
        fun of(value: String): PlanId? =
            if (value.isNotEmpty() && value.none { it.isWhitespace() }) PlanId(value) else null
    }

    init {
        require(value.isNotEmpty() && value.none { it.isWhitespace() }) {
            "A plan id is not empty and has no whitespace"
        }
    }

    override fun toString(): String = value
}
