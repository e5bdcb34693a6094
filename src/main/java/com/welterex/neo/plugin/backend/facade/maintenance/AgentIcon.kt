/*
 * Maps each known agent to the classpath path of its SVG icon, with a reverse lookup from that
 * path.
 */
package com.welterex.neo.plugin.backend.facade.maintenance

/**
 * Brand icon naming an agent.
 *
 * @property resource classpath resource of the SVG, e.g. `icons/agent/claude.svg`.
 */
enum class AgentIcon(val resource: String) {
    EXPLYT("icons/agent/explyt.svg"),
    VEAI("icons/agent/veai.svg"),
    CLAUDE("icons/agent/claude.svg"),
    CODEX("icons/agent/codex.svg");

    /**
     * parse needs an exact string match, and the first matching entry wins.
     */
    companion object {
        /** The icon naming [resource], or `null` when no icon carries it. */
        fun parse(resource: String): AgentIcon? = entries.firstOrNull { it.resource == resource }
    }
}
