// Stand-in for the IDE platform's tool-window contents: a ContentManager holds Content entries, each wrapping a
// Swing component, and shows the selected one.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

class Content internal constructor(val component: JComponent, var displayName: String, val isLockable: Boolean) : Disposable {
    var manager: ContentManager? = null
        internal set

    /**
     * Disposing does nothing in this stub, while the platform's content releases what was
     * registered with it, such as its disposer.
     */
    override fun dispose() = Unit
}

class ContentManager {
    private val entries = CopyOnWriteArrayList<Content>()

    /** Shows the selected content. */
    val component: JPanel = JPanel(BorderLayout())

    val contents: Array<Content> get() = entries.toTypedArray()

    val contentCount: Int get() = entries.size

    var selectedContent: Content? = null
        private set

    fun addContent(content: Content) {
        content.manager = this
        entries += content
        if (selectedContent == null) setSelectedContent(content)
    }

    fun removeContent(content: Content, dispose: Boolean): Boolean {
        if (!entries.remove(content)) return false
        content.manager = null
        if (selectedContent == content) setSelectedContent(entries.firstOrNull())
        if (dispose) Disposer.dispose(content)
        return true
    }

    fun setSelectedContent(content: Content?) {
        selectedContent = content
        component.removeAll()
        content?.let { component.add(it.component, BorderLayout.CENTER) }
        component.revalidate()
        component.repaint()
    }
}

class ContentFactory {
    fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content =
        Content(component, displayName, isLockable)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance(): ContentFactory = instance
    }
}
