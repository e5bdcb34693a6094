// Stand-in for the IDE platform's embedded editor components: a Swing component placed in the editor's text
// area under the line that holds the given offset, as wide as the text area when fullWidth.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.HostEditor
import com.intellij.openapi.editor.Inlay
import java.util.function.IntSupplier
import javax.swing.JComponent

class EditorEmbeddedComponentManager private constructor() {
    class ResizePolicy private constructor() {
        companion object {
            @JvmStatic
            fun none(): ResizePolicy = ResizePolicy()
        }
    }

    class Properties(
        val resizePolicy: ResizePolicy,
        val rendererFactory: Any?,
        val relatesToPrecedingText: Boolean,
        val showAbove: Boolean,
        val showWhenFolded: Boolean,
        val fullWidth: Boolean,
        val priority: Int,
        val offset: Int,
    )

    fun addComponent(editor: Editor, component: JComponent, properties: Properties): Inlay<*>? {
        if (editor.isDisposed) return null
        val area = editor.contentComponent
        val document = editor.document
        val position = document.swingDocument.createPosition(properties.offset.coerceIn(0, document.textLength))
        // The editor lays it out in room of its own above the line after the offset's (showAbove: the offset's line).
        component.putClientProperty(HostEditor.LINE_BELOW, IntSupplier { document.getLineNumber(position.offset) + if (properties.showAbove) 0 else 1 })
        component.putClientProperty(HostEditor.FULL_WIDTH, properties.fullWidth)
        val size = component.preferredSize
        component.setBounds(0, 0, if (properties.fullWidth) area.width.coerceAtLeast(size.width) else size.width, size.height)
        area.add(component)
        area.revalidate()
        area.repaint()
        return object : Inlay<JComponent> {
            override val renderer: JComponent = component

            override fun dispose() {
                area.remove(component)
                area.revalidate()
                area.repaint()
            }
        }
    }

    companion object {
        private val instance = EditorEmbeddedComponentManager()

        @JvmStatic
        fun getInstance(): EditorEmbeddedComponentManager = instance
    }
}
