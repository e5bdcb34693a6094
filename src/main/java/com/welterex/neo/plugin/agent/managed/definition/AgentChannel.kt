/*
 * Maps channel argument strings to a fixed set of channels, and parse accepts only exact matches.
 */
package com.welterex.neo.plugin.agent.managed.definition

/** The managed agent install channel. There is no default. */
enum class AgentChannel(val argument: String) {
    STABLE("stable"),
    DOGFOOD("dogfood");

    companion object {
        /**
         * The match is case-sensitive, and unknown text throws IllegalStateException.
         */
        fun parse(value: String): AgentChannel =
            entries.firstOrNull { it.argument == value }
                ?: error("Unknown managed agent channel: $value")
    }
}
