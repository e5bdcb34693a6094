// Stand-ins for the IDE platform's small UI helpers: theme-aware colours, the busy icon, the application icon's
// badges, system notifications, icon badges and a document listener with one callback.
package com.intellij.ui

import com.intellij.icons.PlainIcon
import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.SystemTray
import java.awt.Taskbar
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** A colour with a light-theme and a dark-theme value; the host reads the theme from the panel background. */
class JBColor(private val regular: Color, private val dark: Color) : Color(regular.rgb, true) {
    override fun getRGB(): Int = (if (isBright()) regular else dark).rgb

    companion object {
        @JvmStatic
        fun isBright(): Boolean {
            val background = UIManager.getColor("Panel.background") ?: return true
            return (background.red * 299 + background.green * 587 + background.blue * 114) / 1000 >= 128
        }
    }
}

/** The busy indicator: a plain amber dot here. */
class AnimatedIcon private constructor() {
    object Default {
        @JvmField
        val INSTANCE: Icon = PlainIcon(Color(0xE0, 0xB0, 0x30))
    }
}

/** The application's dock or taskbar icon, badged where the desktop supports it. */
class AppIcon private constructor() {
    var badge: String? = null
        private set

    @Suppress("UNUSED_PARAMETER")
    fun requestAttention(project: Project?, critical: Boolean) {
        taskbar(Taskbar.Feature.USER_ATTENTION)?.requestUserAttention(true, critical)
    }

    @Suppress("UNUSED_PARAMETER")
    fun setErrorBadge(project: Project?, text: String?) {
        badge = text
        taskbar(Taskbar.Feature.ICON_BADGE_TEXT)?.setIconBadge(text)
    }

    @Suppress("UNUSED_PARAMETER")
    fun setOkBadge(project: Project?, visible: Boolean) {
        badge = null
        taskbar(Taskbar.Feature.ICON_BADGE_TEXT)?.setIconBadge(null)
    }

    private fun taskbar(feature: Taskbar.Feature): Taskbar? =
        runCatching { Taskbar.getTaskbar().takeIf { Taskbar.isTaskbarSupported() && it.isSupported(feature) } }.getOrNull()

    companion object {
        private val instance = AppIcon()

        @JvmStatic
        fun getInstance(): AppIcon = instance
    }
}

/** Desktop notifications: a tray message where the desktop has a tray, else a line on standard error. */
class SystemNotifications private constructor() {
    fun notify(notificationName: String, title: String, text: String) {
        if (SystemTray.isSupported()) {
            val tray = SystemTray.getSystemTray()
            val icon = TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), notificationName)
            tray.add(icon)
            icon.displayMessage(title, text, TrayIcon.MessageType.INFO)
            tray.remove(icon)
        } else {
            System.err.println("[$notificationName] $title: $text")
        }
    }

    companion object {
        private val instance = SystemNotifications()

        @JvmStatic
        fun getInstance(): SystemNotifications = instance
    }
}

class IconManager private constructor() {
    /** [icon] with a small dot of [color] in its top-right corner. */
    fun withIconBadge(icon: Icon, color: Color): Icon = object : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            icon.paintIcon(c, g, x, y)
            val size = maxOf(4, icon.iconWidth / 3)
            g.color = color
            g.fillOval(x + icon.iconWidth - size, y, size, size)
        }

        override fun getIconWidth() = icon.iconWidth
        override fun getIconHeight() = icon.iconHeight
    }

    companion object {
        private val instance = IconManager()

        @JvmStatic
        fun getInstance(): IconManager = instance
    }
}

abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(e: DocumentEvent)

    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}
