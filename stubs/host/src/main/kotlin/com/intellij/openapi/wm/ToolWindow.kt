// Stand-in for the IDE platform's tool windows: the manager of a project builds each registered window through
// its factory; a window is a Swing panel with a header (title, title actions and a gear menu) above its
// content manager, and tells listeners when it is shown, hidden or activated.
package com.intellij.openapi.wm

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.performFrom
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow internal constructor(private val manager: ToolWindowManager, val id: String) {
    val contentManager = ContentManager()
    private val header = JPanel(BorderLayout())
    private val titleButtons = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0))

    /** The window: its header above the content manager's component. */
    val component: JPanel = JPanel(BorderLayout())

    var titleActions: List<AnAction> = emptyList()
        private set
    var gearActions: ActionGroup? = null
        private set

    /** The title buttons with their actions, which the IDE's toolbar updates now and then (text, icon, enablement). */
    private val updated = mutableListOf<Pair<AnAction, JButton>>()

    init {
        javax.swing.Timer(500) {
            for ((action, button) in updated) {
                val event = AnActionEvent(DataContext { key -> manager.project.takeIf { key == CommonDataKeys.PROJECT.name } }, action.templatePresentation.clone(), "host", null)
                action.update(event)
                button.text = event.presentation.text
                button.icon = event.presentation.icon
                button.isEnabled = event.presentation.isEnabled
            }
        }.start()
        header.add(JLabel(" $id"), BorderLayout.WEST)
        header.add(titleButtons, BorderLayout.EAST)
        component.add(header, BorderLayout.NORTH)
        component.add(contentManager.component, BorderLayout.CENTER)
    }

    var isVisible: Boolean = false
        private set

    fun show() = show(null)

    fun show(runnable: Runnable?) {
        isVisible = true
        component.isVisible = true
        manager.onShow(this)
        manager.stateChanged()
        runnable?.run()
    }

    fun hide() = hide(null)

    fun hide(runnable: Runnable?) {
        isVisible = false
        component.isVisible = false
        manager.stateChanged()
        runnable?.run()
    }

    fun activate(runnable: Runnable?) {
        manager.activeToolWindowId = id
        show(runnable)
    }

    fun setTitleActions(actions: List<AnAction>) {
        titleActions = actions
        rebuildHeader()
    }

    fun setAdditionalGearActions(group: ActionGroup?) {
        gearActions = group
        rebuildHeader()
    }

    private fun rebuildHeader() {
        titleButtons.removeAll()
        updated.clear()
        for (action in titleActions) {
            val presentation = action.templatePresentation
            val button = JButton(presentation.text, presentation.icon)
            button.toolTipText = presentation.description
            // As the IDE's toolbar buttons: a click takes no focus, which would close the popup it opens.
            button.isFocusable = false
            button.addActionListener { event -> action.performFrom(manager.project, button, event) }
            titleButtons.add(button)
            updated += action to button
        }
        gearActions?.let { group ->
            val gear = JButton("⋮")
            gear.addActionListener { event ->
                val menu = JPopupMenu()
                for (child in group.getChildren(null)) {
                    // As the IDE does, each item is updated before the menu opens (its text follows the UI language).
                    val data = DataContext { key -> manager.project.takeIf { key == CommonDataKeys.PROJECT.name } }
                    val presentation = child.templatePresentation.clone().also { child.update(AnActionEvent(data, it, "host", null)) }
                    menu.add(presentation.text ?: "").apply { isEnabled = presentation.isEnabled }.addActionListener { child.performFrom(manager.project, gear, event) }
                }
                menu.show(gear, 0, gear.height)
            }
            titleButtons.add(gear)
        }
        titleButtons.revalidate()
        titleButtons.repaint()
    }
}

@Service(Service.Level.PROJECT)
class ToolWindowManager(val project: Project) {
    private val windows = ConcurrentHashMap<String, ToolWindow>()

    var activeToolWindowId: String? = null
        internal set

    val toolWindowIds: Array<String> get() = windows.keys.toTypedArray()

    /** What the frame does when a window is shown: the host selects its tab. */
    var onShow: (ToolWindow) -> Unit = {}

    /** Registers the window [id] and builds its content through [factory] (a `<toolWindow>` of plugin.xml). */
    fun registerToolWindow(id: String, factory: ToolWindowFactory): ToolWindow {
        val window = ToolWindow(this, id)
        windows[id] = window
        factory.createToolWindowContent(project, window)
        return window
    }

    fun getToolWindow(id: String?): ToolWindow? = id?.let(windows::get)

    internal fun stateChanged() {
        project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.service()
    }
}

/** The IDE frame of an application window. */
interface IdeFrame
