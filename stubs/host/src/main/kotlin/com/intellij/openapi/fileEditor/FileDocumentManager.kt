// Stand-in for the IDE platform's FileDocumentManager: one Document per local file, loaded from disk on first
// use, written back on save and reloaded on a VFS refresh when the file changed on disk and the document did not.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    private val saved = ConcurrentHashMap<Document, String>()

    fun getDocument(file: VirtualFile): Document? {
        if (!file.isInLocalFileSystem || file.isDirectory || !file.isValid) return documents[file]
        return documents.computeIfAbsent(file) { Document(Files.readString(it.toNioPath())).also { document -> saved[document] = document.text } }
    }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun isDocumentUnsaved(document: Document): Boolean = saved[document] != document.text

    fun saveDocument(document: Document) {
        val file = getFile(document)?.takeIf { it.isInLocalFileSystem } ?: return
        val text = document.text
        Files.writeString(file.toNioPath(), text)
        saved[document] = text
    }

    fun saveAllDocuments() = documents.values.forEach { if (isDocumentUnsaved(it)) saveDocument(it) }

    /** Reloads, on the UI thread, the saved documents whose files changed on disk. */
    internal fun reloadChangedFiles() = documents.forEach { (file, document) ->
        if (!file.isInLocalFileSystem || !file.isValid || isDocumentUnsaved(document)) return@forEach
        val text = Files.readString(file.toNioPath())
        if (text != document.text) SwingUtilities.invokeLater {
            if (!isDocumentUnsaved(document)) {
                saved[document] = text
                document.setText(text)
            }
        }
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}
