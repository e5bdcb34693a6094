/*
 * Backs one action class that is shared by many registered action ids. Each update and each click
 * looks up the contribution for the id this instance is registered under, through the project's
 * WorkspaceBootstrap service, and takes its label and behavior from that contribution.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/**
 * A shared action that performs contribution-supplied behavior.
 *
 * The contribution is looked up by this action's registered id; without one the action is hidden.
 */
class GenericWorkspaceAction : DumbAwareAction() {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(event: AnActionEvent) {
        val contribution = contributionOf(event)
        // The action is disabled and hidden when there is no project, no registered id or no
        // contribution. The text is set only when a contribution exists.
        event.presentation.isEnabledAndVisible = contribution != null
        contribution?.let { event.presentation.text = it.text() }
    }

    override fun actionPerformed(event: AnActionEvent) {
        // The contribution is looked up again at click time rather than cached from update, so one
        // withdrawn in between turns the click into a no-op. A null onPerform is also a no-op.
        contributionOf(event)?.onPerform?.invoke()
    }

    private fun contributionOf(event: AnActionEvent): WorkspaceActionContribution? {
        val project = event.project ?: return null
        val id = ActionManager.getInstance().getId(this) ?: return null
        return project.service<WorkspaceBootstrap>().workspaceActionContribution(id)
    }
}
