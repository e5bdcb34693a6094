// Stand-ins for the IDE platform's file types (found by name or extension among the host's languages) and
// syntax highlighters (the host's plain lexer for a language).
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.lexer.Lexer
import com.intellij.lexer.PlainLexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileType {
    val name: String
    val defaultExtension: String
}

object PlainTextFileType : FileType {
    override val name = "PLAIN_TEXT"
    override val defaultExtension = "txt"
}

open class LanguageFileType(val language: Language) : FileType {
    override val name: String get() = language.id
    override val defaultExtension: String get() = language.extensions.firstOrNull().orEmpty()
}

class FileTypeManager private constructor() {
    /**
     * An extension no language claims gives plain text here; the platform gives its unknown file
     * type.
     */
    fun getFileTypeByExtension(extension: String): FileType =
        Language.getRegisteredLanguages().firstOrNull { extension.lowercase() in it.extensions }?.let(::LanguageFileType)
            ?: PlainTextFileType

    fun getFileTypeByFileName(fileName: String): FileType = getFileTypeByExtension(fileName.substringAfterLast('.', ""))

    companion object {
        private val instance = FileTypeManager()

        @JvmStatic
        fun getInstance(): FileTypeManager = instance
    }
}

interface SyntaxHighlighter {
    val highlightingLexer: Lexer
    fun getTokenHighlights(tokenType: Any): Array<TextAttributesKey>
}

object SyntaxHighlighterFactory {
    /**
     * Always builds a plain-lexer highlighter and ignores project and file; the platform returns
     * the language's registered highlighter, or null.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun getSyntaxHighlighter(language: Language, project: Project?, file: VirtualFile?): SyntaxHighlighter =
        object : SyntaxHighlighter {
            override val highlightingLexer: Lexer get() = PlainLexer(language)

            override fun getTokenHighlights(tokenType: Any): Array<TextAttributesKey> =
                (tokenType as? PlainLexer.Token)?.let { arrayOf(TextAttributesKey.createTextAttributesKey(it.name)) } ?: emptyArray()
        }
}
