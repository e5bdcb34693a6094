// Stand-ins for the IDE platform's settings pages: BoundConfigurable (a page built from a DSL panel),
// ConfigurableProvider (a factory of pages) and ShowSettingsUtil, which shows a registered page in a dialog
// with OK, Cancel and Apply.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import java.util.function.Predicate
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class BoundConfigurable(private val displayName: String) : Configurable {
    private var panel: DialogPanel? = null

    abstract fun createPanel(): DialogPanel

    override fun getDisplayName(): String = displayName

    override fun createComponent(): JComponent = panel ?: createPanel().also { panel = it }

    override fun isModified(): Boolean = panel?.isModified() == true

    override fun apply() {
        panel?.apply()
    }

    override fun reset() {
        panel?.reset()
    }

    override fun disposeUIResources() {
        panel = null
    }
}

abstract class ConfigurableProvider {
    open fun canCreateConfigurable(): Boolean = true

    abstract fun createConfigurable(): Configurable?
}

class ShowSettingsUtil private constructor() {
    private val factories = CopyOnWriteArrayList<(Project?) -> Configurable?>()

    /** Registers a settings page (an `applicationConfigurable` or `projectConfigurable` of plugin.xml). */
    fun register(factory: (Project?) -> Configurable?) {
        factories += factory
    }

    fun configurables(project: Project?): List<Configurable> = factories.mapNotNull { it(project) }

    fun showSettingsDialog(project: Project?, type: Class<out Configurable>) {
        configurables(project).firstOrNull(type::isInstance)?.let(::show)
    }

    fun showSettingsDialog(project: Project?, predicate: Predicate<in Configurable>, additional: Consumer<in Configurable>?) {
        val page = configurables(project).firstOrNull(predicate::test) ?: return
        additional?.accept(page)
        show(page)
    }

    private fun show(page: Configurable) {
        val dialog = JDialog(null as java.awt.Frame?, page.displayName, true)
        page.reset()
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttons.add(JButton("OK").apply { addActionListener { page.apply(); dialog.dispose() } })
        buttons.add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
        buttons.add(JButton("Apply").apply { addActionListener { page.apply() } })
        dialog.contentPane.add(page.createComponent(), BorderLayout.CENTER)
        dialog.contentPane.add(buttons, BorderLayout.SOUTH)
        dialog.pack()
        // The IDE's dialog has a size of its own, so a page that fills its panel later (from a flow) still shows.
        dialog.setSize(maxOf(dialog.width, 1100), maxOf(dialog.height, 720))
        dialog.setLocationRelativeTo(null)
        dialog.isVisible = true
        page.disposeUIResources()
    }

    companion object {
        private val instance = ShowSettingsUtil()

        @JvmStatic
        fun getInstance(): ShowSettingsUtil = instance
    }
}
