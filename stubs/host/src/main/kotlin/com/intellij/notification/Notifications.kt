// Stand-in for the IDE platform's notifications: groups registered by id (plugin.xml's notificationGroup), each
// notification shown as a small balloon window at the bottom right of the screen with its actions as buttons,
// until it expires.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities

enum class NotificationType { INFORMATION, WARNING, ERROR }

enum class NotificationDisplayType { BALLOON, STICKY_BALLOON, TOOL_WINDOW, NONE }

abstract class NotificationAction(text: String?) : AnAction(text) {
    abstract fun actionPerformed(event: AnActionEvent, notification: Notification)

    /**
     * Called this way it does nothing, since only the balloon's buttons pass the notification in;
     * the platform's NotificationAction makes this method final and calls the two-argument one
     * with the notification taken from the event's data.
     */
    override fun actionPerformed(e: AnActionEvent) = Unit
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    val actions = CopyOnWriteArrayList<AnAction>()
    private var window: JWindow? = null

    @Volatile
    var isExpired = false
        private set

    fun addAction(action: AnAction): Notification = apply { actions += action }

    fun notify(project: Project?) {
        NotificationGroupManager.getInstance().shown += this
        if (GraphicsEnvironment.isHeadless()) return
        SwingUtilities.invokeLater { if (!isExpired) show(project) }
    }

    private fun show(project: Project?) {
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        for (action in actions) {
            buttons.add(JButton(action.templatePresentation.text).apply {
                addActionListener {
                    val event = AnActionEvent(DataContext { id -> project.takeIf { id == CommonDataKeys.PROJECT.name } }, Presentation(), "notification", null)
                    if (action is NotificationAction) action.actionPerformed(event, this@Notification) else action.actionPerformed(event)
                }
            })
        }
        buttons.add(JButton("×").apply { addActionListener { expire() } })
        val panel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY), BorderFactory.createEmptyBorder(6, 8, 6, 8))
            add(JLabel("<html><b>$title</b><br>$content</html>"), BorderLayout.CENTER)
            add(buttons, BorderLayout.SOUTH)
        }
        val balloon = JWindow()
        balloon.contentPane.add(panel)
        balloon.pack()
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        balloon.setLocation(screen.x + screen.width - balloon.width - 16, screen.y + screen.height - balloon.height - 16)
        balloon.isVisible = true
        window = balloon
    }

    fun expire() {
        isExpired = true
        NotificationGroupManager.getInstance().shown -= this
        SwingUtilities.invokeLater {
            window?.dispose()
            window = null
        }
    }
}

class NotificationGroup(val id: String, val displayType: NotificationDisplayType) {
    /**
     * The group's display type is not passed on, so every notification shows the same balloon,
     * even for NONE, which the platform does not show as a balloon, and none fades on a timer.
     */
    fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(id, title, content, type)
}

class NotificationGroupManager private constructor() {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    /** Notifications shown and not yet expired. */
    val shown = CopyOnWriteArrayList<Notification>()

    /** Registers a group (a `notificationGroup` of plugin.xml). */
    fun register(group: NotificationGroup) {
        groups[group.id] = group
    }

    fun getNotificationGroup(groupId: String): NotificationGroup? = groups[groupId]

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
