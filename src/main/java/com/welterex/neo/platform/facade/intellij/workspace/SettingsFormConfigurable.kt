/*
 * Shows a form settings page inside the IDE settings dialog and redraws it whenever the page model
 * emits. createComponent builds one root panel and starts the workspace under a modal progress
 * dialog if it has not started yet. It then collects the page state on the EDT in a scope of its
 * own, and each emission goes through show, which rebuilds the whole form from its groups and
 * rows. Text typed into input boxes is kept in typed, keyed by row label, so the next rebuild
 * fills the fields from it. disposeUIResources cancels the collection and drops the root and the
 * typed text, so the next createComponent starts over.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.SettingsAction
import com.welterex.neo.platform.facade.workspace.SettingsFormPage
import com.welterex.neo.platform.facade.workspace.SettingsGroup
import com.welterex.neo.platform.facade.workspace.SettingsRow
import com.welterex.neo.platform.facade.workspace.SettingsSeverity
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One form settings page rendered as an IntelliJ [Configurable].
 *
 * The page is found by its [slot] in the workspace bootstrap. Its model is collected in
 * its own scope and replaces the body with a fresh panel on every emit; an input box keeps
 * what it holds across a re-render. OK/Apply have nothing to save.
 *
 * @property project the project the page belongs to
 * @property slot the position of the page in the workspace bootstrap
 */
internal class SettingsFormConfigurable(
  private val project: Project,
  private val slot: Int,
) : SearchableConfigurable {

    /**
     * Built from the slot alone, so each slot keeps one stable id: slot 3 gives the shared prefix
     * followed by 3.
     */
    override fun getId(): String = formConfigurableId(slot)

    /**
     * When the bootstrap returns no page for this slot, the fixed default name is shown instead.
     */
    override fun getDisplayName(): String =
        project.service<WorkspaceBootstrap>().formPage(slot)?.displayName
            ?: DEFAULT_DISPLAY_NAME

    /**
     * Set only while a component exists; cancelling it stops the state collection.
     */
    private var scope: CoroutineScope? = null

    /**
     * Non-null between createComponent and disposeUIResources; show does nothing while it is null.
     */
    private var root: JPanel? = null

    /** What the user typed into each input box, so a re-render does not wipe it. */
    private val typed = mutableMapOf<String, String>()

    override fun createComponent(): JComponent {
        // Repeated calls return the same panel and do not start a second collection.
        root?.let { return it }

        val created = JPanel(BorderLayout())
        root = created

        // The any-modality context element lets the collector run on the EDT while the modal
        // settings dialog is open.
        val pageScope = CoroutineScope(Job() + Dispatchers.EDT + ModalityState.any().asContextElement())
        scope = pageScope

        // Runs on the calling thread and may block behind a progress dialog before the panel is
        // returned.
        val page = startedPage()
        if (page == null) {
            // A single unlabeled value row stands in for the whole form.
            show(listOf(SettingsGroup("", listOf(SettingsRow.Value("", UNAVAILABLE)))))
        } else {
            // Called once per created component, before collection begins.
            page.onOpen()
            pageScope.launch {
                // Every emission replaces the whole body; rows are rebuilt, not updated in place.
                page.state.collect { groups -> show(groups) }
            }
        }

        return created
    }

    /**
     * Always false, so the settings dialog never sees unsaved changes.
     */
    override fun isModified(): Boolean = false

    override fun apply() {
        // Nothing to save.
    }

    override fun disposeUIResources() {
        scope?.cancel()
        scope = null
        root = null
        // Text entered before closing is therefore not restored when the page is opened again.
        typed.clear()
    }

    /**
     * Renders [groups] into the body, replacing whatever was there.
     */
    private fun show(groups: List<SettingsGroup>) {
        // An emission that arrives after dispose finds no root and is ignored.
        val container = root ?: return
        val formPanel = panel {
            groups.forEach { group ->
                if (group.title.isEmpty()) {
                    // An empty title places the rows directly in the panel, without a titled
                    // group.
                    rows(group.rows)
                } else {
                    group(group.title) {
                        rows(group.rows)
                    }
                }
            }
        }
        formPanel.border = JBUI.Borders.empty(UIUtil.PANEL_REGULAR_INSETS)

        // Removing before adding keeps exactly one form panel in the root; revalidate and repaint
        // make Swing lay out and draw the new one.
        container.removeAll()
        container.add(formPanel, BorderLayout.NORTH)
        container.revalidate()
        container.repaint()
    }

    private fun Panel.rows(items: List<SettingsRow>) {
        items.forEach { row ->
            when (row) {
                is SettingsRow.Value -> valueRow(row)
                is SettingsRow.Actions -> row {
                    // The optional comment is attached to the row that holds the actions.
                    row.actions.forEach { action(it) }
                }.let { built -> row.comment?.let { built.rowComment(it) } }

                // An indefinite spinner beside the label.
                is SettingsRow.Progress -> row {
                    cell(JBLabel(row.label, AnimatedIcon.Default.INSTANCE, SwingConstants.LEADING))
                }

                is SettingsRow.Input -> inputRow(row)
            }
        }
    }

    private fun Panel.valueRow(row: SettingsRow.Value) {
        // A null severity gives a label with no icon.
        val label = JBLabel(row.value, row.severity?.let(::icon), SwingConstants.LEADING)
        label.setCopyable(true)
        if (row.code) {
            label.font = EditorFontType.getGlobalPlainFont()
        }
        // An empty label yields a row without a label column.
        val built = if (row.label.isEmpty()) {
            row { cell(label) }
        } else {
            row(row.label) { cell(label) }
        }
        row.comment?.let { built.rowComment(it) }
    }

    private fun Row.action(action: SettingsAction) {
        when (action.kind) {
            SettingsAction.Kind.BUTTON -> button(action.text) { action.onPerform() }
            SettingsAction.Kind.LINK -> link(action.text) { action.onPerform() }
        }
    }

    private fun Panel.inputRow(row: SettingsRow.Input) {
        // Filled from typed so the value survives a re-render; input rows with the same label
        // share one entry.
        val field = JBTextField(typed[row.label].orEmpty())
        field.document.addDocumentListener(
            object : DocumentAdapter() {
                override fun textChanged(event: DocumentEvent) {
                    // Records every edit so the next show can restore it.
                    typed[row.label] = field.text
                }
            },
        )

        row(row.label) {
            // While busy is true, both the field and its button are disabled.
            cell(field).resizableColumn().align(AlignX.FILL).enabled(!row.busy)
            // The text is trimmed before submission, so "  abc " is sent as "abc".
            button(row.submitText) { row.onSubmit(field.text.trim()) }.enabled(!row.busy)
        }.let { built -> row.comment?.let { built.rowComment(it) } }

        // A problem adds a separate row under the input, shown with the error icon.
        row.problem?.let { problem -> row { cell(JBLabel(problem, AllIcons.General.Error, SwingConstants.LEADING)) } }
    }

    private fun icon(severity: SettingsSeverity): Icon =
        when (severity) {
            SettingsSeverity.INFO -> AllIcons.General.Information
            SettingsSeverity.WARNING -> AllIcons.General.Warning
            SettingsSeverity.ERROR -> AllIcons.General.Error
        }

    /**
     * Starts the workspace on first use and returns the page, or null if starting did not
     * complete. Starting runs under a modal progress dialog.
     */
    private fun startedPage(): SettingsFormPage? {
        val bootstrap = project.service<WorkspaceBootstrap>()
        if (!bootstrap.isStarted()) {
            // Blocks until ensureStarted returns or the user cancels; true makes the dialog
            // cancellable, and the call returns false on cancel.
            val started = ProgressManager.getInstance().runProcessWithProgressSynchronously(
                { bootstrap.ensureStarted() },
                STARTING,
                true,
                project,
            )
            // A cancelled start leads the caller to show the unavailable message.
            if (!started) return null
        }
        // Can still be null when the slot has no page, which also leads to the unavailable
        // message.
        return bootstrap.formPage(slot)
    }

    private companion object {
        const val DEFAULT_DISPLAY_NAME = "Settings"
        const val UNAVAILABLE = "The page is not available in this project."
        const val STARTING = "Starting workspace"
    }
}
