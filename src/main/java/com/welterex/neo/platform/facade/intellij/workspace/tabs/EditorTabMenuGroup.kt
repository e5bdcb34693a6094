/*
 * Builds the right-click menu for an editor tab. It takes the event's project and the tab's
 * EditorTabFile, asks the workspace's current tab content for that file's menu actions, wraps each
 * one in UiActionAdapter and returns them between two separators.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.welterex.neo.platform.facade.intellij.workspace.UiActionAdapter
import com.welterex.neo.platform.facade.intellij.workspace.WorkspaceBootstrap
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware

/**
 * Tab 上右键菜单：返回当前 tab 对应的 [EditorTabContent.menuActions]，前后用 separator 隔开。
 */
internal class EditorTabMenuGroup : ActionGroup(), DumbAware {

    /**
     * The children are computed off the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun getChildren(event: AnActionEvent?): Array<AnAction> {
        val project = event?.project ?: return AnAction.EMPTY_ARRAY
        val file = event.getData(CommonDataKeys.VIRTUAL_FILE) as? EditorTabFile
            ?: return AnAction.EMPTY_ARRAY
        // When no tab content is set yet, the value is null and the menu adds nothing.
        val content = project.service<WorkspaceBootstrap>().editorTabs.content.value ?: return AnAction.EMPTY_ARRAY
        val actions = content.menuActions(file.id).map(::UiActionAdapter)
        // Returning early prevents two separators from sitting next to each other with nothing
        // between them.
        if (actions.isEmpty()) return AnAction.EMPTY_ARRAY
        // The separators on both sides keep these actions apart from the platform's own tab menu
        // items.
        return arrayOf(Separator.getInstance(), *actions.toTypedArray(), Separator.getInstance())
    }
}
