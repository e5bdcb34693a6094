// Stand-in for the IDE platform's embedded editor components: a Swing component placed in the editor's text
// area under the line that holds the given offset, as wide as the text area when fullWidth.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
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
        val line = document.getLineNumber(properties.offset.coerceIn(0, document.textLength))
        val y = editor.visualLineToY(if (properties.showAbove) line else line + 1)
        val size = component.preferredSize
        component.setBounds(0, y, if (properties.fullWidth) area.width.coerceAtLeast(size.width) else size.width, size.height)
        area.add(component)
        area.revalidate()
        area.repaint()
        return object : Inlay<JComponent> {
            override val renderer: JComponent = component

            override fun dispose() {
                area.remove(component)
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
