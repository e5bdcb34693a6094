// Stand-in for the IDE platform's diff viewer: a diff file opens as an editor tab showing a chain of requests,
// each as two titled read-only text panes side by side (lines that differ tinted), with buttons to move
// through the chain.
package com.intellij.diff

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

class DocumentContent(val document: Document, val fileType: FileType?)

class DiffContentFactory private constructor() {
    @Suppress("UNUSED_PARAMETER")
    fun create(project: Project?, text: String, fileType: FileType?): DocumentContent = DocumentContent(Document(text), fileType)

    companion object {
        private val instance = DiffContentFactory()

        @JvmStatic
        fun getInstance(): DiffContentFactory = instance
    }
}
