/*
 * Builds the Swing editors for settings fields: a free text box, a dropdown and a row grid. Each
 * one takes the current value and an onEdit callback, and reports the whole current value back on
 * every change rather than just the part that changed. The grid keeps all its state in a
 * DefaultTableModel and rebuilds the complete row list from that model after any model event.
 * Numeric grid cells are edited through a text box that strips out anything that isn't a digit.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.SettingsColumn
import com.welterex.neo.platform.facade.workspace.SettingsField
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.event.ItemEvent
import javax.swing.DefaultCellEditor
import javax.swing.JComponent
import javax.swing.table.DefaultTableModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

// Builds the Swing editors for the settings [SettingsField] variants.

private const val VISIBLE_ROWS = 6

/** Horizontal padding (scaled px) added to a column's widest cell when fitting its width to content. */
private const val CELL_PADDING = 32

/** Free-form text box — fires [onEdit] with the current value on every document change. */
internal fun textInput(value: String, onEdit: (String) -> Unit): JBTextField {
    val field = JBTextField(value)
    // Swing treats a replacement as a removal followed by an insertion, so one replacement can
    // call onEdit twice, the first time with an intermediate value.
    field.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(event: DocumentEvent) = onEdit(field.text)
        override fun removeUpdate(event: DocumentEvent) = onEdit(field.text)
        override fun changedUpdate(event: DocumentEvent) = onEdit(field.text)
    })
    return field
}

/**
 * Dropdown of [SettingsField.Choice.options]. Defaults to [value] when it's one of the choices,
 * otherwise the first. Fires [onEdit] only on an actual selection (not on the deselect leg of it).
 */
internal fun choiceInput(
    field: SettingsField.Choice,
    value: String?,
    onEdit: (String) -> Unit,
): ComboBox<String> {
    // A null value, or one that isn't among the options, selects the first option; with no options
    // nothing is selected. The selection is set before the listener is added, so it never fires
    // onEdit.
    val box = ComboBox(field.options.toTypedArray()).apply {
        (value?.takeIf { it in field.options } ?: field.options.firstOrNull())?.let { selectedItem = it }
        // Changing the selection fires DESELECTED for the old item and SELECTED for the new one;
        // only SELECTED reaches onEdit.
        addItemListener { event ->
            if (event.stateChange == ItemEvent.SELECTED) onEdit(event.item.toString())
        }
    }
    return box
}

/**
 * An editable row-grid. Columns come from the field;
 * cells are free text, a dropdown ([SettingsColumn.options]) or digits-only
 * ([SettingsColumn.numeric]). When [editable], the grid carries +/- add/remove row buttons under
 * it; a read-only grid shows just the rows, no controls. The grid is sized to show ~
 * [VISIBLE_ROWS] rows. Fires [onEdit] with the rows — each a column-id →
 * value map — after any change.
 */
internal fun tableInput(
    field: SettingsField.Table,
    rows: List<Map<String, String>>,
    editable: Boolean,
    onEdit: (List<Map<String, String>>) -> Unit,
): JComponent {
    // The column labels become the headers, and the table starts with zero rows. With editable
    // false, no cell accepts edits.
    val model = object : DefaultTableModel(field.columns.map { it.label }.toTypedArray(), 0) {
        override fun isCellEditable(row: Int, column: Int) = editable
    }
    // A column id missing from an input row becomes an empty cell, and keys that match no column
    // id are dropped.
    rows.forEach { row -> model.addRow(field.columns.map { column -> row[column.id].orEmpty() }.toTypedArray()) }

    val table = JBTable(model).apply {
        showGrid = false
        visibleRowCount = VISIBLE_ROWS
    }
    field.columns.forEachIndexed { index, column ->
        val tableColumn = table.columnModel.getColumn(index)
        when {
            // Options take precedence over numeric, so a column with both gets the dropdown.
            column.options.isNotEmpty() -> tableColumn.cellEditor = DefaultCellEditor(ComboBox(column.options.toTypedArray()))
            column.numeric -> tableColumn.cellEditor = DefaultCellEditor(digitsOnlyField())
        }
        // Fit each column after the first to its longest value (its header or any dropdown option);
        // the max width keeps it from stretching wider, so the first column absorbs the rest.
        if (index > 0) {
            val metrics = table.getFontMetrics(table.font)
            // For example, with options "A" and "Long" and label "Kind", the width is the pixel
            // width of the widest of the three strings plus CELL_PADDING scaled to the display.
            val widest = (column.options + column.label).maxOf { metrics.stringWidth(it) } + JBUI.scale(CELL_PADDING)
            tableColumn.preferredWidth = widest
            tableColumn.maxWidth = widest
        }
    }
    model.addTableModelListener {
        // This runs for every model event, including each added or removed row, so removing three
        // rows calls onEdit three times. Each row is read by column index and keyed by column id.
        onEdit(List(model.rowCount) { row -> field.columns.mapIndexed { column, col -> col.id to model.getValueAt(row, column).toString() }.toMap() })
    }
    if (!editable) return table

    // Selected rows are removed from the highest index down, so each removal leaves the indices of
    // the rows still to be removed unchanged.
    return ToolbarDecorator.createDecorator(table)
        .setAddAction {
            // A new row gets each column's first option or empty text, and editing then starts in
            // its first cell.
            model.addRow(field.columns.map { it.options.firstOrNull().orEmpty() }.toTypedArray())
            table.editCellAt(model.rowCount - 1, 0)
        }
        .setRemoveAction { table.selectedRows.sortedDescending().forEach { model.removeRow(it) } }
        .disableUpDownActions()
        .createPanel()
}

/** A text box that only admits digits — backs the [SettingsColumn.numeric] cells. */
private fun digitsOnlyField(): JBTextField = JBTextField().apply {
    (document as? AbstractDocument)?.documentFilter = object : DocumentFilter() {
        // Non-digits are filtered out instead of the whole insert being rejected, so pasting
        // "a1b2" inserts "12".
        override fun insertString(fb: FilterBypass, offset: Int, text: String?, attrs: AttributeSet?) =
            super.insertString(fb, offset, text?.filter { it.isDigit() }, attrs)
        override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) =
            super.replace(fb, offset, length, text?.filter { it.isDigit() }, attrs)
    }
}
