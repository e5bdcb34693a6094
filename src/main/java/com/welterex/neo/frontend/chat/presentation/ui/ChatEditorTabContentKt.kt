/*
 * Registers chat editor-tab content with the workspace's editor tab registry. It wires in error
 * links built from the browser and plugin version, and a callback that opens account settings.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import com.welterex.neo.frontend.config.errorLinks
import com.welterex.neo.frontend.di.NeoWorkspaceComposition
import com.welterex.neo.frontend.settings.openAccountSettings
import com.welterex.neo.frontend.worktree.WorktreeContainer
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.platform.facade.workspace.WorkspaceContext

fun WorkspaceContext.contributeChatEditorTabs(
    composition: NeoWorkspaceComposition,
    worktrees: WorktreeContainer,
    overflow: UiAction,
) {
    // One error-links instance shared by every editor chat tab.
    val links = errorLinks(browser, facade.environment.pluginVersion)
    // openAccountSettings() is called once, at registration, and every tab shares the callback it
    // returns.
    ui.editorTabs.register(ChatEditorTabContent(composition, worktrees, overflow, links, openAccountSettings()))
}
