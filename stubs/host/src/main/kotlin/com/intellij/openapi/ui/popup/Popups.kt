// Stand-in for the IDE platform's popups: a component shown in an undecorated window under a component or
// near the mouse, closed by cancel() or a click outside it.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.awt.MouseInfo
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

class JBPopup internal constructor(
    private val content: JComponent,
    private val preferredFocus: JComponent?,
    private val cancelOnClickOutside: Boolean,
) {
    private var window: JWindow? = null

    val isVisible: Boolean get() = window?.isVisible == true

    fun showUnderneathOf(component: Component) {
        val location = component.locationOnScreen
        show(SwingUtilities.getWindowAncestor(component), location.x, location.y + component.height)
    }

    /**
     * Ignores the data context and opens at the mouse, or at 100,100 with no pointer; the platform
     * places the popup by the context.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showInBestPositionFor(dataContext: DataContext) {
        val mouse = MouseInfo.getPointerInfo()?.location
        show(null, mouse?.x ?: 100, mouse?.y ?: 100)
    }

    private fun show(owner: java.awt.Window?, x: Int, y: Int) {
        val popup = JWindow(owner)
        popup.contentPane.add(content)
        popup.pack()
        popup.setLocation(x, y)
        popup.focusableWindowState = true
        if (cancelOnClickOutside) popup.addWindowFocusListener(object : WindowAdapter() {
            override fun windowLostFocus(e: WindowEvent) = cancel()
        })
        window = popup
        popup.isVisible = true
        preferredFocus?.requestFocusInWindow()
    }

    fun cancel() {
        window?.dispose()
        window = null
    }
}

class ComponentPopupBuilder internal constructor(private val content: JComponent, private val preferredFocus: JComponent?) {
    private var cancelOnClickOutside = true

    /**
     * These four ignore their argument, so the popup is never resizable or movable, unlike the
     * platform's builder.
     */
    fun setRequestFocus(requestFocus: Boolean) = this
    fun setFocusable(focusable: Boolean) = this
    fun setResizable(resizable: Boolean) = this
    fun setMovable(movable: Boolean) = this
    fun setCancelOnClickOutside(cancel: Boolean) = apply { cancelOnClickOutside = cancel }
    fun createPopup(): JBPopup = JBPopup(content, preferredFocus, cancelOnClickOutside)
}

class JBPopupFactory private constructor() {
    fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?) =
        ComponentPopupBuilder(content, preferableFocusComponent)

    companion object {
        private val instance = JBPopupFactory()

        @JvmStatic
        fun getInstance(): JBPopupFactory = instance
    }
}
