/*
 * Maps code-fence language names to IntelliJ languages and their syntax highlighters.
 * `fenceLanguage` first matches registered languages by id or display name. It then falls back to
 * the file type registered for the name as an extension. `fenceSyntaxHighlighter` resolves through
 * it.
 */
package com.welterex.neo.platform.facade.intellij.highlighting

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory

/**
 * Resolves a code-fence language name (`kotlin`, `js`, `shell`, ...) to a
 * registered [Language], matching its id or display name ignoring case, and
 * otherwise by file extension. An unknown name yields `null`.
 */
fun fenceLanguage(name: String): Language? {
  // When several languages match, the first in registration order wins.
  Language.getRegisteredLanguages().firstOrNull {
    it.id.equals(name, ignoreCase = true) || it.displayName.equals(name, ignoreCase = true)
  }?.let { return it }
  // Extension-mapped languages ("kt") that have no registered Language id.
  val fileType = FileTypeManager.getInstance().getFileTypeByExtension(name.lowercase())
  // A file type that is not language-based gives `null`.
  return (fileType as? LanguageFileType)?.language
}

/** A highlighter tokenising the fence's language, or `null` when it is unknown or has none. */
fun fenceSyntaxHighlighter(name: String): SyntaxHighlighter? {
  val language = fenceLanguage(name) ?: return null
  // No project or file is passed, so this is the language's general highlighter, not one tied to a
  // particular file.
  return SyntaxHighlighterFactory.getSyntaxHighlighter(language, null, null)
}
