// Stand-in for the IDE platform's Kotlin UI DSL: `panel { row(label) { cell(...) } }` builds a DialogPanel as a
// two-column grid (labels on the left, each row's controls on the right, comments under them); bound cells
// register their load/save with the panel, validations with its validators.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.PanelBinding
import com.intellij.openapi.ui.ValidationInfo
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

class ValidationInfoBuilder(val component: JComponent) {
    fun error(message: String): ValidationInfo = ValidationInfo(message, component)
    /**
     * Gives the same ValidationInfo as error in this stub, unlike the platform's builder, which
     * marks the result as a warning.
     */
    fun warning(message: String): ValidationInfo = ValidationInfo(message, component)
}

fun panel(init: Panel.() -> Unit): DialogPanel {
    val dialogPanel = DialogPanel(GridBagLayout())
    Panel(dialogPanel, dialogPanel).init()
    dialogPanel.reset()
    return dialogPanel
}

open class Panel internal constructor(internal val root: DialogPanel, private val container: JPanel) {
    private var nextRow = 0
    internal var buttonGroup: ButtonGroup? = null

    fun row(label: String? = null, init: Row.() -> Unit): Row {
        val row = Row(this)
        val y = nextRow
        nextRow += 2
        if (!label.isNullOrEmpty()) {
            row.label = JLabel(label)
            container.add(row.label, constraints(0, y, fill = false))
        }
        container.add(row.content, constraints(1, y, fill = true))
        container.add(row.comments, constraints(1, y + 1, fill = true))
        row.init()
        return row
    }

    fun group(title: String, init: Panel.() -> Unit): Panel = nested(title, init)

    fun buttonsGroup(title: String? = null, init: Panel.() -> Unit): Panel = nested(title) {
        buttonGroup = ButtonGroup()
        init()
    }

    private fun nested(title: String?, init: Panel.() -> Unit): Panel {
        val box = JPanel(GridBagLayout())
        if (title != null) box.border = BorderFactory.createTitledBorder(title)
        container.add(box, constraints(0, nextRow, fill = true, width = 2))
        nextRow += 1
        return Panel(root, box).apply(init)
    }

    private fun constraints(x: Int, y: Int, fill: Boolean, width: Int = 1) = GridBagConstraints().apply {
        gridx = x
        gridy = y
        gridwidth = width
        anchor = GridBagConstraints.LINE_START
        weightx = if (x == 0 && width == 1) 0.0 else 1.0
        this.fill = if (fill) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
        insets = Insets(2, 4, 2, 4)
    }
}

class Row internal constructor(internal val panel: Panel) {
    internal var label: JLabel? = null
    internal val content = JPanel().apply { layout = BoxLayout(this, BoxLayout.X_AXIS) }
    internal val comments = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))

    fun <T : JComponent> cell(component: T): Cell<T> {
        content.add(component)
        return Cell(this, component)
    }

    fun checkBox(text: String): Cell<JCheckBox> = cell(JCheckBox(text))

    fun radioButton(text: String): Cell<JRadioButton> =
        cell(JRadioButton(text)).also { cell -> panel.buttonGroup?.add(cell.component) }

    fun button(text: String, onClick: (java.awt.event.ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener(onClick) })

    /** A link-styled button. */
    fun link(text: String, onClick: (java.awt.event.ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton("<html><u>$text</u></html>").apply {
            isBorderPainted = false
            isContentAreaFilled = false
            foreground = Color(0x28, 0x6B, 0xD8)
            addActionListener(onClick)
        })

    fun comment(text: String): Cell<JLabel> = cell(commentLabel(text))

    fun rowComment(text: String): Row = apply { comments.add(commentLabel(text)) }

    fun visible(isVisible: Boolean): Row = apply {
        label?.isVisible = isVisible
        content.isVisible = isVisible
        comments.isVisible = isVisible
    }

    fun enabled(isEnabled: Boolean): Row = apply { content.components.forEach { it.isEnabled = isEnabled } }
}

internal fun commentLabel(text: String) = JLabel("<html>$text</html>").apply {
    foreground = Color(0x78, 0x78, 0x78)
    font = font.deriveFont(font.size2D - 1f)
}

class Cell<out T : JComponent> internal constructor(private val row: Row, val component: T) {
    fun comment(text: String?): Cell<T> = apply { if (text != null) row.comments.add(commentLabel(text)) }

    /**
     * Does nothing in this stub; in the platform's DSL it makes the cell's column take the row's
     * spare width.
     */
    fun resizableColumn(): Cell<T> = this

    /**
     * Only FILL has an effect in this stub; LEFT, CENTER and RIGHT leave the component as it is,
     * unlike the platform's DSL, which places the cell accordingly.
     */
    fun align(align: AlignX): Cell<T> = apply {
        if (align == AlignX.FILL) component.maximumSize = Dimension(Int.MAX_VALUE, component.preferredSize.height.coerceAtLeast(component.maximumSize.height.coerceAtMost(Int.MAX_VALUE)))
    }

    fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }

    fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }

    /** Checks the value as the user edits it (once the panel's validators are registered). */
    fun validationOnInput(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        val check = { ValidationInfoBuilder(component).validation(component) }
        row.panel.root.addValidator(check)
        val show = {
            if (row.panel.root.isValidating) component.toolTipText = check()?.message
        }
        when (val c = component as JComponent) {
            is JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = show()
                override fun removeUpdate(e: DocumentEvent) = show()
                override fun changedUpdate(e: DocumentEvent) = show()
            })
            is AbstractButton -> c.addActionListener { show() }
            is javax.swing.JComboBox<*> -> c.addActionListener { show() }
        }
    }

    /** Checks the value when the panel is applied. */
    fun validationOnApply(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        row.panel.root.addValidator { ValidationInfoBuilder(component).validation(component) }
    }

    internal fun bind(binding: PanelBinding): Cell<T> = apply { row.panel.root.addBinding(binding) }
}

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = bind(
    PanelBinding(
        reset = { component.isSelected = getter() },
        apply = { setter(component.isSelected) },
        isModified = { component.isSelected != getter() },
    ),
)
