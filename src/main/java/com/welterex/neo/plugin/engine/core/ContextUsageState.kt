/*
 * Tracks whether a chat's context-window use is known and, when it is, whether it is exact or
 * approximate. Both known states compute their percentage once, at construction.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.ContextUsage

/**
 * Context-window consumption for a chat.
 *
 * - [Unknown]: no usage reported yet.
 * - [Exact]: usage as reported.
 * - [Approximate]: usage that is only an approximation.
 *
 * Both [Known] states expose the usage and its display percentage.
 */
public sealed interface ContextUsageState {

    public data object Unknown : ContextUsageState

    public sealed interface Known : ContextUsageState {
        public val usage: ContextUsage
        public val displayPercent: Int
    }

    public data class Exact(override val usage: ContextUsage) : Known {
        /**
         * This property is declared in the class body, so it is left out of the generated equals,
         * hashCode and toString.
         */
        override val displayPercent: Int = usage.displayPercent()
    }

    public data class Approximate(override val usage: ContextUsage) : Known {
        override val displayPercent: Int = usage.displayPercent()
    }
}
