/*
 * Registration and navigation surface for a plugin's UI in one workspace. Tool windows and
 * settings pages are registered first, then opened, hidden or observed by the same id string
 * through showToolWindow, showSettingsPage and the visibility and focus StateFlows. Editor
 * contributions take StateFlows the plugin owns, so it changes a header, line blocks or a line
 * highlight by emitting new values. Actions are registered by id with a text supplier, and
 * actionShortcut looks up a shortcut by that id.
 */
package com.welterex.neo.platform.facade.workspace

import com.welterex.neo.platform.facade.files.EditorSelection

import javax.swing.JComponent

import kotlinx.coroutines.flow.StateFlow

/**
 * Everything a plugin contributes to the workspace UI: tool windows, settings
 * pages and actions, plus the editor tab surface, editor decorations and the
 * observables a tool window's controls bind to.
 */
interface WorkspaceUi {

    val editorTabs: EditorTabs

    /**
     * content is a factory lambda, not a built component; actions defaults to an empty list.
     */
    fun toolWindow(
        id: String,
        actions: List<UiAction> = emptyList(),
        content: () -> JComponent,
    )

    /**
     * Master/details counterpart of the flat settingsPage(SettingsFormPage) overload.
     */
    fun settingsPage(page: SettingsMasterDetailsPage)

    /**
     * Register a flat (non-master/details) settings form.
     */
    fun settingsPage(page: SettingsFormPage)

    fun showToolWindow(id: String)

    fun hideToolWindow(id: String)

    /**
     * Navigate to the top-level Settings page, with no specific tab.
     */
    fun showSettings()

    /**
     * Navigate to a specific page of Settings by its plugin-defined id.
     */
    fun showSettingsPage(id: String)

    /**
     * Navigate directly to a registered settings form.
     */
    fun showForm(form: SettingsForm)

    /**
     * A StateFlow, so its value gives the current visibility at once, and later changes can be
     * collected.
     */
    fun toolWindowVisibility(id: String): StateFlow<Boolean>

    /**
     * Whether the tool window named [id] currently has keyboard focus.
     * Distinct from [toolWindowVisibility] (is it open at all).
     */
    fun toolWindowFocused(id: String): StateFlow<Boolean>

    /**
     * Registers an action on the editor selection; [onPerform] receives the
     * current [EditorSelection].
     */
    fun editorSelectionAction(id: String, text: () -> String, onPerform: (EditorSelection) -> Unit)

    /**
     * Registers a workspace-scoped action. [onPerform] receives no editor
     * target, unlike [editorSelectionAction].
     */
    fun workspaceAction(id: String, text: () -> String, onPerform: () -> Unit)

    /** Shortcut of the registered action [id], if any. */
    fun actionShortcut(id: String): String?

    /**
     * Shows [content] as an editor header while [visible] is true.
     */
    fun editorHeader(visible: StateFlow<Boolean>, content: () -> JComponent)

    /**
     * Replace the active tab's render-only line metadata.
     */
    fun editorLineBlocks(blocks: StateFlow<List<EditorLineBlock>>)

    /**
     * A transient background highlight on one document line.
     */
    fun editorLineHighlight(highlight: StateFlow<EditorLineHighlight?>)

}
