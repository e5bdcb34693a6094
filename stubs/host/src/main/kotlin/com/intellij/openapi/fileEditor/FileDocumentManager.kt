// Stand-in for the IDE platform's FileDocumentManager: one Document per local file, loaded from disk on first
// use and written back on save.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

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

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}
