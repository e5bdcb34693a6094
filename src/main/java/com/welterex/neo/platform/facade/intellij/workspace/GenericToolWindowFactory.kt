/*
 * Fills tool windows with content and header actions that WorkspaceBootstrap contributions supply.
 * Setup is deferred through whenStarted. After that, the tool window's id picks the contribution,
 * whose Swing component becomes the window's added content. The contribution's actions are split
 * by placement into title buttons and gear-menu entries, and toPlatformIcon turns the
 * contributions' ActionIcon values into Swing icons.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.ActionIcon
import com.welterex.neo.platform.facade.workspace.UiActionPlacement
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi
import com.intellij.ui.content.ContentFactory
import mu.KotlinLogging
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Used only for the warning about tool windows that have no contributed content.
 */
private val logger = KotlinLogging.logger {}

/**
 * Hosts whatever content a workspace surface contributes for a tool window.
 *
 * The factory reaches the content through [WorkspaceBootstrap.whenStarted] rather than at call
 * time, since contributions land while the bootstrap starts up.
 */
class GenericToolWindowFactory : ToolWindowFactory, DumbAware {
    /**
     * Adds the contributed content together with its inline title actions and overflow gear
     * actions. A window whose surface registered no content logs a warning and stays empty.
     */
    override fun createToolWindowContent(
        project: Project,
        toolWindow: ToolWindow,
    ) {
        val bootstrap = project.service<WorkspaceBootstrap>()
        bootstrap.whenStarted {
            val contribution = bootstrap.toolWindowContribution(toolWindow.id)
            if (contribution == null) {
                logger.warn { "No content contributed for tool window '${toolWindow.id}'" }
                return@whenStarted
            }
            // content() must produce a JComponent, and anything else fails this cast with
            // ClassCastException. The empty display name and false leave the tab untitled and not
            // lockable.
            val content =
                ContentFactory.getInstance().createContent(contribution.content() as JComponent, "", false)
            toolWindow.contentManager.addContent(content)
            // Remove the content when the contribution lifetime ends.
            bootstrap.contentLifetime.onTerminate { content.manager?.removeContent(content, true) }
            // Declaration order is preserved.
            val inline = contribution.actions.filter { it.placement == UiActionPlacement.INLINE }.map(::UiActionAdapter)
            // Actions with any other placement fall into neither list, and each list wraps its
            // actions in UiActionAdapter.
            val overflow = contribution.actions.filter { it.placement == UiActionPlacement.OVERFLOW }.map(::UiActionAdapter)
            if (inline.isNotEmpty()) {
                // Keeps the header toolbar that holds the title actions from being hidden. It is
                // set only when there are inline actions.
                toolWindow.component.putClientProperty(ToolWindowContentUi.DONT_HIDE_TOOLBAR_IN_HEADER, true)
                toolWindow.setTitleActions(inline)
            }
            if (overflow.isNotEmpty()) {
                // Overflow actions go into one new group, which is shown in the tool window's gear
                // menu.
                toolWindow.setAdditionalGearActions(DefaultActionGroup().apply { addAll(overflow) })
            }
        }
    }
}

/**
 * Maps an [ActionIcon] to the platform icon; bundled icons are loaded from their owner's class
 * loader.
 */
internal fun ActionIcon.toPlatformIcon(): Icon =
    when (this) {
        // Each platform constant maps to one fixed AllIcons entry. The when is an exhaustive
        // expression, so a new ActionIcon variant fails to compile until it is mapped here. For
        // Bundled, the leading slash makes getIcon resolve path from the root of the owner's class
        // loader.
        ActionIcon.Platform.ADD -> AllIcons.General.Add
        ActionIcon.Platform.SETTINGS -> AllIcons.General.Settings
        ActionIcon.Platform.REFRESH -> AllIcons.Actions.Refresh
        ActionIcon.Platform.EXPORT -> AllIcons.ToolbarDecorator.Export
        ActionIcon.Platform.IMPORT -> AllIcons.ToolbarDecorator.Import
        ActionIcon.Platform.ACCOUNT -> AllIcons.General.User
        ActionIcon.Platform.OPEN_IN_EDITOR -> AllIcons.Actions.MoveToWindow
        ActionIcon.Platform.MOVE_TO_TOOL_WINDOW -> AllIcons.Actions.MoveToBottomRight
        ActionIcon.Platform.SEARCH -> AllIcons.Actions.Find
        ActionIcon.Platform.REVEAL -> AllIcons.Nodes.Folder
        ActionIcon.Platform.OPEN_EXTERNALLY -> AllIcons.Ide.External_link_arrow
        ActionIcon.Platform.OPEN_WITH -> AllIcons.Actions.MenuOpen
        ActionIcon.Platform.HISTORY -> AllIcons.Vcs.History
        is ActionIcon.Bundled -> IconLoader.getIcon("/$path", owner.classLoader)
    }
