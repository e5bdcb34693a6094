/*
 * Holds the chat action icons, each loaded as a bundled SVG resource resolved against this
 * object's class.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import com.welterex.neo.platform.facade.workspace.ActionIcon

object ChatActionIcons {
    val Agents: ActionIcon = bundled("icons/agents.svg")
    val AgentContext: ActionIcon = bundled("icons/agentContext.svg")
    val ReportBug: ActionIcon = bundled("icons/reportBug.svg")
    val MoveToToolWindow: ActionIcon = bundled("icons/neoMoveToToolWindow.svg")

    /**
     * All icons share one class for resource lookup.
     */
    private fun bundled(path: String): ActionIcon = ActionIcon.Bundled(path, ChatActionIcons::class.java)
}
