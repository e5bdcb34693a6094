// Stand-ins for the IDE platform's document and editor-factory events and listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Carries only the document, without the changed offset and the old and new text that the
 * platform's DocumentEvent gives.
 */
class DocumentEvent(val document: Document)

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}

class EditorFactoryEvent(val editor: Editor)

interface EditorFactoryListener {
    fun editorCreated(event: EditorFactoryEvent) {}
    fun editorReleased(event: EditorFactoryEvent) {}
}

/** Hears every document's changes. */
class EditorEventMulticaster {
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    fun addDocumentListener(listener: DocumentListener, parent: Disposable) {
        listeners += listener
        Disposer.register(parent) { listeners -= listener }
    }

    fun removeDocumentListener(listener: DocumentListener) {
        listeners -= listener
    }

    internal fun documentChanged(event: DocumentEvent) = listeners.forEach { it.documentChanged(event) }
}
