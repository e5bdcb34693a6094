/*
 * Shows one workspace settings slot as an IntelliJ master/details page: the list holds the slot's
 * entries and the details pane edits the selected one. The first createComponent creates a scope
 * on the EDT, starts the workspace under a progress bar if needed, and collects the page's state,
 * and each emission goes through show. show and reset rebuild the tree from rows, keeping
 * configurables that have unapplied edits. Each EntryConfigurable keeps edits in values against an
 * applied baseline, checks them against the page's problems and applies them under a modal
 * progress. disposeUIResources cancels the scope and clears the page, so the next createComponent
 * starts over.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.SettingsDetails
import com.welterex.neo.platform.facade.workspace.SettingsEntriesState
import com.welterex.neo.platform.facade.workspace.SettingsEntry
import com.welterex.neo.platform.facade.workspace.SettingsField
import com.welterex.neo.platform.facade.workspace.SettingsMasterDetailsPage
import com.welterex.neo.platform.facade.workspace.SettingsValues
import com.welterex.neo.platform.facade.workspace.initialValues
import com.welterex.neo.platform.facade.workspace.shown
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.MasterDetailsComponent
import com.intellij.openapi.ui.MasterDetailsStateService
import com.intellij.openapi.ui.NamedConfigurable
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.CommonActionsPanel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.tree.DefaultTreeModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One settings page, rendered as a master/details configurable: the master
 * list is the set of entries, the details are the selected entry's settings,
 * and the add, remove and apply buttons are IntelliJ's own.
 *
 * The page's state is collected for as long as the component lives, and the
 * list is rebuilt on each emission; an entry with unapplied edits keeps its
 * configurable across such a rebuild.
 */
class SettingsListConfigurable(
    private val project: Project,
    private val slot: Int,
) : MasterDetailsComponent() {

    /** Lives from component creation until the configurable is disposed. */
    private var scope: CoroutineScope? = null

    /** The started page, or null when it is not available. */
    private var page: SettingsMasterDetailsPage? = null
    /**
     * The entries from the last state shown; rebuild makes one node per entry, in this order.
     */
    private var rows: List<SettingsEntry> = emptyList()
    /**
     * The details pane's text when nothing is selected: an unavailable message, a state's problem
     * or SELECT_ENTRY.
     */
    private var emptySelection: String = SELECT_ENTRY

    init {
        // Sets up myTree at construction, because show and rebuild use its empty text and model.
        initTree()
    }

    /**
     * Reads the page without starting the workspace, so before the start this falls back to
     * DEFAULT_DISPLAY_NAME.
     */
    @Suppress("HardCodedStringLiteral")
    override fun getDisplayName(): String =
        project.service<WorkspaceBootstrap>().settingsPage(slot)?.displayName ?: DEFAULT_DISPLAY_NAME

    /**
     * A key per slot, so slot 3 keeps its saved master/details state under "Neo.Settings.3", apart
     * from other slots.
     */
    override fun getComponentStateKey(): String = STATE_KEY_PREFIX + slot

    override fun getStateService(): MasterDetailsStateService = MasterDetailsStateService.getInstance(project)

    override fun getEmptySelectionString(): String = emptySelection

    override fun createComponent(): JComponent {
        // The start-up runs once per UI lifetime, because disposeUIResources sets scope back to
        // null.
        if (scope == null) {
            // The scope runs on the EDT with any modality, so emissions reach the list while a
            // modal dialog is open, and cancelling its Job stops the collection.
            val created = CoroutineScope(
                Job() + Dispatchers.EDT + ModalityState.any().asContextElement(),
            )
            scope = created

            // May block under a progress bar; null means the start was cancelled or the slot has
            // no page.
            val page = startedPage()
            this.page = page
            if (page == null) {
                show(SettingsEntriesState.Unavailable(UNAVAILABLE))
            } else {
                created.launch {
                    page.state.collect { show(it) }
                }
            }
        }
        // The page is told it is open each time the component is created.
        page?.onOpen?.invoke()
        return super.createComponent()
    }

    override fun createActions(fromPopup: Boolean): List<AnAction> {
        // The add shortcut is registered on the tree, so it fires while the list has focus.
        val add = DumbAwareAction.create(ADD, AllIcons.General.Add) { add() }
        add.registerCustomShortcutSet(CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.ADD), myTree)
        // Delete is enabled only when every selected node is a removable entry; any other node
        // counts as not removable.
        val remove = MyDeleteAction(forAll { node ->
            (node as? MyNode)?.configurable?.let { (it as? EntryConfigurable)?.removable } ?: false
        })
        return listOf(add, remove)
    }

    override fun onItemDeleted(item: Any?) {
        // The deleted item is the node's editable object, which is the entry id; any other item is
        // ignored.
        val id = item as? String ?: return
        page?.onRemove?.invoke(id)
    }

    override fun reset() {
        // Without reapplying, every configurable is disposed and rebuilt, so unapplied edits are
        // lost, before super.reset runs.
        rebuild(reapplyModified = false)
        super.reset()
    }

    override fun disposeUIResources() {
        // Disposes the entries' UI through super before the scope that their lifetimes use is
        // cancelled.
        super.disposeUIResources()
        scope?.cancel()
        scope = null
        page = null
        rows = emptyList()
    }

    /**
     * Repaints the list with the entries this state carries; an unavailable
     * page or a failed read is shown as the list's empty text.
     */
    fun show(state: SettingsEntriesState) {
        when (state) {
            is SettingsEntriesState.Unavailable -> {
                rows = emptyList()
                emptySelection = state.message
                // The tree shows the message as its empty text, and the details pane shows it
                // through emptySelection.
                myTree.emptyText.text = state.message
            }
            is SettingsEntriesState.Rows -> {
                rows = state.rows
                // With no problem, an empty list reads "Nothing configured" and the details pane
                // asks for a selection; a problem replaces both texts.
                emptySelection = state.problem ?: SELECT_ENTRY
                myTree.emptyText.text = state.problem ?: NO_ENTRIES
            }
        }
        // Reapplying keeps configurables that hold unapplied edits through the rebuild.
        rebuild(reapplyModified = true)
    }

    /**
     * Keyed by entry id: if a is modified, b is not, and the new rows are a and c, then a keeps
     * its configurable with the new entry, b is disposed and c is created.
     */
    private fun rebuild(reapplyModified: Boolean) {
        // The entry id of the selected node, used to select the same entry again after the
        // rebuild.
        val selected = selectedObject as? String
        val existing = entryConfigurables().associateBy { it.editableObject }
        val keeping = if (reapplyModified) {
            existing.filterValues { it.isModified }.filterKeys { id -> rows.any { it.id == id } }
        } else emptyMap()
        val discarding = existing.filterKeys { it !in keeping }

        discarding.values.forEach { it.disposeUIResources() }
        myRoot.removeAllChildren()
        rows.forEach { entry ->
            val configurable = keeping[entry.id]?.also { it.entry = entry } ?: EntryConfigurable(entry)
            myRoot.add(EntryNode(configurable))
        }
        (myTree.model as DefaultTreeModel).reload()

        // Selects the same id again if it is still listed, else clears the selection; with no
        // rows, updateSelection(null) shows the empty-selection text.
        val node = MasterDetailsComponent.findNodeByObject(myRoot, selected)
        if (node != null) {
            selectNodeInTree(node)
        } else if (rows.isNotEmpty()) {
            selectNodeInTree(null)
        } else {
            updateSelection(null)
        }
    }

    private fun entryConfigurables(): List<EntryConfigurable> =
        (0 until myRoot.childCount).mapNotNull { index ->
            (myRoot.getChildAt(index) as? MyNode)?.configurable as? EntryConfigurable
        }

    private fun add() {
        // Does nothing when there is no page or the page has no add form.
        val form = page?.addForm?.invoke() ?: return
        SettingsFormDialog(project, form).show()
    }

    private fun startedPage(): SettingsMasterDetailsPage? {
        val bootstrap = project.service<WorkspaceBootstrap>()
        if (!bootstrap.isStarted()) {
            // The true argument makes the progress cancellable, and a cancel returns false, so no
            // page is returned.
            val ready = ProgressManager.getInstance().runProcessWithProgressSynchronously(
                { bootstrap.ensureStarted() },
                STARTING, true, project,
            )
            if (!ready) return null
        }
        // A started workspace may still have no page for this slot, which also gives null.
        return bootstrap.settingsPage(slot)
    }

    /**
     * Edits one entry: its [initial], last-applied values are the baseline that
     * `isModified` measures against and that `reset` returns to, so only a real
     * change is applied.
     */
    private inner class EntryConfigurable(
        var entry: SettingsEntry,
        private val details: SettingsDetails? = page?.details?.invoke(entry.id),
    ) : NamedConfigurable<String>(details?.named == true && details.editable, this@SettingsListConfigurable.TREE_UPDATER) {
        /**
         * The entry's name, for the master list and the dialog title: the
         * edited "name" value when there is one, else the entry's title.
         */
        override fun getDisplayName(): String = values.texts["name"].orEmpty().ifEmpty { entry.title }

        override fun setDisplayName(name: String) {
            // The name is stored only for named details, as a "name" text, so a rename counts as a
            // change and is applied with the other values.
            if (details?.named == true) values = values.copy(texts = values.texts + ("name" to name))
        }

        /**
         * Read from the current entry on each call, so the delete action follows the latest state.
         */
        val removable: Boolean get() = entry.removable

        override fun getEditableObject(): String = entry.id

        override fun getBannerSlogan(): String = entry.title

        /**
         * The baseline comes from the fields' initial values, or is empty without details; only a
         * successful apply replaces it.
         */
        private var initial = details?.fields?.initialValues() ?: SettingsValues()

        /** What the form currently shows: `isModified` and `apply` read this. */
        private var values = initial

        /** Terminated when this configurable's UI is disposed. */
        private val lifetime = TerminableIntellijLifetime(checkNotNull(scope), ENTRY_LIFETIME)
        /**
         * Set by createOptionsPanel and cleared on disposal; apply validates it and showRefusal
         * repaints it.
         */
        private var form: DialogPanel? = null

        /** Where an apply's refusal is put: on the form, not in a balloon. */
        private val refusal = JBLabel(AllIcons.General.Error).apply { isVisible = false }

        /**
         * Compares values with the baseline, so edits that make values equal to it again count as
         * unmodified, and an entry without details is never modified.
         */
        override fun isModified(): Boolean = details != null && values != initial

        /** Discards unapplied edits. */
        override fun reset() {
            values = initial
            // Hides any refusal from an earlier apply.
            showRefusal(null)
        }

        /**
         * Applies through the page and shows the refusal, if there is one,
         * above the fields.
         */
        override fun apply() {
            // An entry without details has nothing to apply.
            val details = details ?: return
            // A form that fails its own validation is not applied.
            if (form?.validateAll()?.isNotEmpty() == true) return
            // Takes a snapshot, so the values sent to the page are the ones that become the
            // baseline.
            val applied = values
            // The form must say what happened, so the apply waits here under a
            // modal progress.
            val problem = runWithModalProgressBlocking(project, APPLYING) { details.apply(applied) }
            showRefusal(problem)
            // After a refusal the baseline stays, so the entry remains modified and keeps its
            // edits.
            if (problem == null) initial = applied
        }

        private fun showRefusal(problem: String?) {
            refusal.text = problem.orEmpty()
            // A null problem hides the label; otherwise its text shows above the fields.
            refusal.isVisible = problem != null
            form?.revalidate()
            form?.repaint()
        }

        override fun disposeUIResources() {
            // Ends the validators registered with lifetime.owner when the form is built.
            lifetime.terminate()
            form = null
        }

        override fun createOptionsPanel(): JComponent {
            val details = details ?: return panel {
                row { comment(NO_DETAILS) }
            }
            // The "name" value is edited through the configurable's name, not as a row, so it is
            // left out here.
            val fields = details.fields.filterNot { it.id == "name" }
            // Rows by field id, so showFields can set each row's visibility.
            val rows = mutableMapOf<String, Row>()
            // Null while the panel is being built, so showFields only repaints the form after it
            // exists.
            var created: DialogPanel? = null

            // Shows exactly the rows the current values reach, on the form that is drawn.
            fun showFields() {
                // Finds the fields that the current texts make visible and shows only their rows.
                val shown = fields.shown(values.texts).map { it.id }.toSet()
                rows.forEach { (id, row) -> row.visible(id in shown) }
                created?.revalidate()
                created?.repaint()
            }

            val page = panel {
                row { cell(refusal).align(AlignX.FILL) }
                fields.forEach { field ->
                    rows[field.id] = row(field.label) {
                        when (field) {
                            is SettingsField.Text -> {
                                val text = cell(textInput(values.texts[field.id].orEmpty()) {
                                    // Input is trimmed on each change, so "  a " is stored as "a".
                                    values = values.copy(texts = values.texts + (field.id to it.trim()))
                                }).align(AlignX.FILL)
                                decorated(text, details, field)
                            }
                            is SettingsField.Choice -> {
                                val choice = cell(choiceInput(field, values.texts[field.id]) {
                                    values = values.copy(texts = values.texts + (field.id to it))
                                    // A new choice runs the visibility rule again, so rows that
                                    // depend on it appear or hide at once.
                                    showFields()
                                })
                                decorated(choice, details, field)
                            }
                            is SettingsField.Table -> {
                                // The table gets the editable flag itself, because decorated keeps
                                // table cells enabled.
                                val grid = cell(tableInput(field, values.tables[field.id].orEmpty(), details.editable) {
                                    values = values.copy(tables = values.tables + (field.id to it))
                                }).align(AlignX.FILL)
                                decorated(grid, details, field)
                            }
                        }
                    }
                }
                // A read-only entry still shows its fields, with a note that it
                // cannot be edited.
                if (!details.editable) row { comment(READ_ONLY) }
            }.apply {
                border = JBUI.Borders.empty(UIUtil.PANEL_REGULAR_INSETS)
                // The validators belong to the entry's lifetime and end when its UI is disposed.
                registerValidators(lifetime.owner)
            }
            created = page
            form = page
            // Sets each row's first visibility once the panel exists.
            showFields()
            return page
        }

        /**
         * Enables the field's cell, validates it on input and on apply against
         * the page's problems, and adds the field's comment.
         */
        private fun <T : JComponent> decorated(cell: Cell<T>, details: SettingsDetails, field: SettingsField) {
            // A read-only entry has its text and choice cells disabled, while table cells stay
            // enabled.
            cell.enabled(details.editable || field is SettingsField.Table)
            cell.validationOnInput { problemOf(details, field.id)?.let { error(it) } }
            cell.validationOnApply { problemOf(details, field.id)?.let { error(it) } }
            field.comment?.let { cell.comment(it) }
        }

        /**
         * The problem the current values have with this field — only when its
         * own row is on the form. A field hidden by the derivation is never
         * reported, even if a value behind it would fail.
         */
        private fun problemOf(details: SettingsDetails, fieldId: String): String? {
            // Works out visibility from all fields, including "name", with the current texts.
            val shown = details.fields.shown(values.texts).map { it.id }.toSet()
            // Gives only the first problem for the field, and only while its row is visible.
            return details.problems(values).firstOrNull { it.fieldId == fieldId && it.fieldId in shown }?.message
        }
    }

    /** One entry in the list: its name and, as its location, the entry's detail. */
    private class EntryNode(private val entry: EntryConfigurable) : MyNode(entry) {
        /**
         * An empty detail gives null, so the node shows no location text.
         */
        override fun getLocationString(): String? = entry.entry.detail.ifEmpty { null }
    }

    private companion object {
        /** The title used when the slot has no page. */
        const val DEFAULT_DISPLAY_NAME = "Settings"
        const val STARTING = "Starting workspace"
        const val STATE_KEY_PREFIX = "Neo.Settings."
        const val ADD = "Add"
        const val NO_ENTRIES = "Nothing configured"
        const val SELECT_ENTRY = "Select an entry to view its settings"
        const val NO_DETAILS = "This entry has no settings to show."
        const val UNAVAILABLE = "The page is not available in this project."
        const val READ_ONLY = "This entry is not managed here and cannot be edited."
        const val APPLYING = "Applying settings"

        /** The name of each entry's lifetime. */
        const val ENTRY_LIFETIME = "Neo settings entry"
    }
}
