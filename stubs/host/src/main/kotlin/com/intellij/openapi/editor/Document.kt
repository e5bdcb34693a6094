// Stand-in for the IDE platform's Document: the text of a file, held in a Swing document so that a text area
// can show and edit it; lines end before their line separator.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.text.PlainDocument

class Document(initialText: String = "") {
    /** The Swing document behind this one. */
    val swingDocument = PlainDocument()
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    init {
        swingDocument.insertString(0, initialText, null)
        swingDocument.addDocumentListener(object : javax.swing.event.DocumentListener {
            // Each of insertUpdate and removeUpdate calls changed(), and a Swing replace runs a
            // remove and then an insert. So one replaceString or setText can tell listeners twice,
            // once with the text removed and once with the new text in. The platform's Document
            // sends a single change event for a replace.
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) = changed()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) = changed()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) = Unit
        })
    }

    private fun changed() {
        val event = DocumentEvent(this)
        listeners.forEach { it.documentChanged(event) }
        EditorFactory.getInstance().eventMulticaster.documentChanged(event)
    }

    val textLength: Int get() = swingDocument.length

    val text: String get() = swingDocument.getText(0, textLength)

    val lineCount: Int get() = if (textLength == 0) 0 else swingDocument.defaultRootElement.elementCount

    fun getText(range: TextRange): String = swingDocument.getText(range.startOffset, range.length)

    fun getLineNumber(offset: Int): Int = swingDocument.defaultRootElement.getElementIndex(offset)

    fun getLineStartOffset(line: Int): Int = swingDocument.defaultRootElement.getElement(line).startOffset

    fun getLineEndOffset(line: Int): Int = swingDocument.defaultRootElement.getElement(line).endOffset - 1

    /**
     * There is no write-access check here. The platform's Document throws when it is changed
     * outside a write action, but this stub edits the Swing document for any caller.
     */
    fun replaceString(startOffset: Int, endOffset: Int, text: CharSequence) =
        swingDocument.replace(startOffset, endOffset - startOffset, text.toString(), null)

    fun setText(text: CharSequence) = replaceString(0, textLength, text)

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    fun addDocumentListener(listener: DocumentListener, parent: Disposable) {
        listeners += listener
        Disposer.register(parent) { listeners -= listener }
    }

    fun removeDocumentListener(listener: DocumentListener) {
        listeners -= listener
    }
}
