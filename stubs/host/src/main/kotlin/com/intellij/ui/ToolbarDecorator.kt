// Stand-in for the IDE platform's ToolbarDecorator and the shortcuts of its buttons: a table in a scroll pane
// with add and remove buttons above it.
package com.intellij.ui

import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke

fun interface AnActionButtonRunnable {
    fun run(button: Any?)
}

class ToolbarDecorator private constructor(private val content: JComponent) {
    private var add: AnActionButtonRunnable? = null
    private var remove: AnActionButtonRunnable? = null

    fun setAddAction(action: AnActionButtonRunnable) = apply { add = action }
    fun setRemoveAction(action: AnActionButtonRunnable) = apply { remove = action }
    /**
     * Does nothing in this stub, which never makes move-up or move-down buttons; the platform's
     * decorator can add them unless this is called.
     */
    fun disableUpDownActions() = this

    fun createPanel(): JPanel {
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
        add?.let { action -> buttons.add(JButton("+").apply { addActionListener { action.run(this) } }) }
        // The remove button stays enabled whatever the table selection, unlike the platform's,
        // which is disabled while nothing is selected.
        remove?.let { action -> buttons.add(JButton("−").apply { addActionListener { action.run(this) } }) }
        return JPanel(BorderLayout()).apply {
            add(buttons, BorderLayout.NORTH)
            add(JScrollPane(content), BorderLayout.CENTER)
        }
    }

    companion object {
        @JvmStatic
        fun createDecorator(table: JComponent): ToolbarDecorator = ToolbarDecorator(table)
    }
}

object CommonActionsPanel {
    enum class Buttons { ADD, REMOVE, EDIT }

    @JvmStatic
    fun getCommonShortcut(button: Buttons): ShortcutSet = when (button) {
        Buttons.ADD -> CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK))
        Buttons.REMOVE -> CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))
        Buttons.EDIT -> CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
    }
}
