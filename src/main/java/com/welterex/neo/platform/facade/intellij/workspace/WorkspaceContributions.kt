/*
 * Records the plugin's UI contributions for one project and passes UI requests on to the IDE.
 * Tool-window, editor-selection and workspace-action contributions are kept in concurrent maps
 * keyed by id, and the lookup methods at the end return them by that id. Settings pages are kept
 * in ordered lists that are locked on the list itself, so a page's slot is its list index, and
 * showSettingsPage converts a page id into that slot. Show, hide and dialog requests are posted to
 * the UI thread with invokeLater. Editor headers, line blocks and highlights are handed to helper
 * objects that share the lifetime scope.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.files.EditorSelection
import com.welterex.neo.platform.facade.intellij.application.PluginSettingsConfigurable
import com.welterex.neo.platform.facade.intellij.workspace.tabs.EditorTabFileSystem
import com.welterex.neo.platform.facade.intellij.workspace.tabs.IntellijEditorTabs
import com.welterex.neo.platform.facade.workspace.EditorLineBlock
import com.welterex.neo.platform.facade.workspace.EditorLineHighlight
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.platform.facade.workspace.SettingsFormPage
import com.welterex.neo.platform.facade.workspace.SettingsMasterDetailsPage
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.platform.facade.workspace.WorkspaceUi
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** IntelliJ implementation of [WorkspaceUi] that records the plugin's UI contributions. */
internal class WorkspaceContributions(
    private val project: Project,
    lifetime: Lifetime,
) : WorkspaceUi {

    private val scope = lifetime.scope

    /**
     * Registering an id that already exists replaces its entry, and nothing in this class removes
     * entries.
     */
    private val toolWindows = ConcurrentHashMap<String, ToolWindowContribution>()
    private val editorSelectionActions = ConcurrentHashMap<String, EditorSelectionContribution>()
    private val workspaceActions = ConcurrentHashMap<String, WorkspaceActionContribution>()

    // ordered: a page's slot is its position here
    private val settingsPages = mutableListOf<SettingsMasterDetailsPage>()
    /**
     * Follows the same slot rule as settingsPages, and every read and write synchronizes on this
     * list.
     */
    private val formPages = mutableListOf<SettingsFormPage>()

    private val visibilityTracker = ToolWindowVisibilityTracker(project, scope)
    private val editorHeaders = EditorHeaders(project, scope)
    private val editorLineBlocks = EditorLineBlocks(project, scope)
    private val editorLineHighlights = EditorLineHighlights(project, scope)

    override val editorTabs: IntellijEditorTabs =
        IntellijEditorTabs(
            project,
            lifetime,
            EditorTabFileSystem::getInstance,
        )

    override fun toolWindow(id: String, actions: List<UiAction>, content: () -> JComponent) {
        toolWindows[id] = ToolWindowContribution(actions, content)
        // Every busy-state change after the current one nudges the
        // `ActivityTracker` so action presentations get refreshed.
        for (action in actions) {
            // UNDISPATCHED runs the collector on the caller's thread up to its first suspension,
            // so the subscription already exists when toolWindow returns. Each action gets its own
            // collector, which runs until the lifetime scope is cancelled.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                action.isBusy.drop(1).collect {
                    ActivityTracker.getInstance().inc()
                }
            }
        }
    }

    /** Shows the tool window [id], if it is registered. */
    override fun showToolWindow(id: String) {
        // If no tool window is registered under the id, getToolWindow returns null and the request
        // does nothing.
        application.invokeLater {
            ToolWindowManager.getInstance(project).getToolWindow(id)?.show()
        }
    }

    /** The mirror of [showToolWindow]: hides the tool window, never removes it. */
    override fun hideToolWindow(id: String) {
        application.invokeLater {
            ToolWindowManager.getInstance(project).getToolWindow(id)?.hide()
        }
    }

    /** Opens the settings dialog straight at the plugin's own configurable. */
    override fun showSettings() {
        // Passing project.disposed as the expiry condition drops the request if the project closes
        // before the UI thread runs it.
        application.invokeLater({
            ShowSettingsUtil.getInstance().showSettingsDialog(
                project,
                PluginSettingsConfigurable::class.java,
            )
        }, project.disposed)
    }

    /**
     * Opens the settings dialog at the form page registered under [id];
     * does nothing when no such page is registered.
     */
    override fun showSettingsPage(id: String) {
        // The slot index selects the configurable whose id equals formConfigurableId(slot). For
        // example, a page at index 2 opens the configurable with formConfigurableId(2). The lookup
        // runs only when the request executes, so it sees the page order at that moment.
        application.invokeLater({
            // Look up the slot under the same lock that guards registration.
            synchronized(formPages) { formPages.indexOfFirst { it.id == id } }.takeIf { it >= 0 }
                ?.let { slot ->
                    ShowSettingsUtil.getInstance().showSettingsDialog(
                        project,
                        { (it as? SearchableConfigurable)?.id == formConfigurableId(slot) },
                        null,
                    )
                }
        }, project.disposed)
    }

    override fun showForm(form: SettingsForm) {
        // Both building and showing the dialog happen on the UI thread, and the request is skipped
        // once the project is disposed.
        application.invokeLater({ SettingsFormDialog(project, form).show() }, project.disposed)
    }

    override fun toolWindowVisibility(id: String): StateFlow<Boolean> = visibilityTracker.visibilityOf(id)

    override fun toolWindowFocused(id: String): StateFlow<Boolean> = visibilityTracker.focusOf(id)

    override fun editorSelectionAction(
        id: String,
        text: () -> String,
        onPerform: (EditorSelection) -> Unit,
    ) {
        editorSelectionActions[id] = EditorSelectionContribution(text, onPerform)
    }

    override fun workspaceAction(id: String, text: () -> String, onPerform: () -> Unit) {
        workspaceActions[id] = WorkspaceActionContribution(text, onPerform)
    }

    /**
     * Re-registering an existing id removes the old page and appends the new one, which moves it
     * to the last slot. For example, with pages [a, b, c], registering a again gives [b, c, a],
     * and b and c each shift down one slot. Slots are therefore stable only between registrations.
     */
    override fun settingsPage(page: SettingsMasterDetailsPage) {
        synchronized(settingsPages) {
            settingsPages.removeAll { it.id == page.id }
            settingsPages.add(page)
        }
    }

    override fun settingsPage(page: SettingsFormPage) {
        synchronized(formPages) {
            formPages.removeAll { it.id == page.id }
            formPages.add(page)
        }
    }

    /** The form page at [slot], or null when no such page is live. */
    fun formPage(slot: Int): SettingsFormPage? = synchronized(formPages) { formPages.getOrNull(slot) }

    /** The master-details page at [slot], or null when no such page is live. */
    fun settingsPage(slot: Int): SettingsMasterDetailsPage? =
        synchronized(settingsPages) { settingsPages.getOrNull(slot) }

    /**
     * KeymapUtil returns an empty string when no keyboard shortcut is bound, and that empty string
     * becomes null here.
     */
    override fun actionShortcut(id: String): String? =
        KeymapUtil.getFirstKeyboardShortcutText(id).ifEmpty { null }

    override fun editorHeader(visible: StateFlow<Boolean>, content: () -> JComponent) =
        editorHeaders.add(visible, content)

    override fun editorLineBlocks(blocks: StateFlow<List<EditorLineBlock>>) =
        editorLineBlocks.add(blocks)

    override fun editorLineHighlight(highlight: StateFlow<EditorLineHighlight?>) =
        editorLineHighlights.add(highlight)

    /**
     * These lookups take no lock, because ConcurrentHashMap reads see the latest registration that
     * has completed.
     */
    fun toolWindowContribution(id: String): ToolWindowContribution? = toolWindows[id]

    fun editorSelectionContribution(id: String): EditorSelectionContribution? = editorSelectionActions[id]

    fun workspaceActionContribution(id: String): WorkspaceActionContribution? = workspaceActions[id]
}
