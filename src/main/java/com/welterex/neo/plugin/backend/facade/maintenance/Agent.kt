/*
 * Holds what is needed to show, launch and maintain one agent backend; the private constructor
 * forces creation through the two factories, which decide how lifecycle and maintenance relate. A
 * managed agent passes its lifecycle object as its maintenance too, so both fields hold the same
 * instance, while a vendor agent never has a lifecycle and may carry an install page.
 */
package com.welterex.neo.plugin.backend.facade.maintenance

import com.welterex.neo.agent.maintenance.AgentLifecycle
import com.welterex.neo.agent.maintenance.AgentMaintenance

import java.net.URI

/**
 * An agent backend, with its optional lifecycle and maintenance.
 */
class Agent private constructor(
    val id: String,
    val name: String,
    val icon: AgentIcon?,
    /**
     * Command to launch the ACP server.
     */
    val command: String,
    /**
     * Arguments passed when launching.
     */
    val args: List<String>,
    val lifecycle: AgentLifecycle?,
    val maintenance: AgentMaintenance?,
    /**
     * Marketplace or vendor page, absent for agents without one.
     */
    val installPage: URI? = null,
    ) {

    /**
     * managed never passes installPage, so it always stays null there; vendor always passes a null
     * lifecycle.
     */
    companion object {
        /**
         * Agent managed by Neo; its lifecycle also serves as its maintenance.
         */
        fun managed(
            id: String,
            name: String,
            icon: AgentIcon?,
            command: String,
            args: List<String>,
            lifecycle: AgentLifecycle?,
            ): Agent = Agent(id, name, icon, command, args, lifecycle, lifecycle)

        /**
         * Agent managed by its vendor's own CLI, without a lifecycle.
         *
         * @param installPage marketplace or vendor page.
         */
        fun vendor(
            id: String,
            name: String,
            icon: AgentIcon?,
            command: String,
            args: List<String>,
            maintenance: AgentMaintenance?,
            installPage: URI? = null,
            ): Agent = Agent(id, name, icon, command, args, null, maintenance, installPage)
    }
}
