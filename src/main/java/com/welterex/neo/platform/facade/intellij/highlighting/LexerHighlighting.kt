/*
 * Turns code into highlight spans by stepping the language's highlighting lexer token by token and
 * resolving each token's attribute keys through the scheme. A span is kept only where snippetStyle
 * returns a style, and an unsupported language gives an empty list.
 */
package com.welterex.neo.platform.facade.intellij.highlighting

import com.welterex.neo.platform.facade.highlighting.HighlightSpan
import com.intellij.openapi.editor.colors.EditorColorsScheme

/** Walks the fence syntax highlighter's [Lexer] and resolves each token's attribute keys to one style. */
internal fun lexerHighlighting(code: String, language: String, scheme: EditorColorsScheme): List<HighlightSpan> {
    val highlighter = fenceSyntaxHighlighter(language) ?: return emptyList()
    val lexer = highlighter.highlightingLexer
    lexer.start(code)
    return buildList {
        while (true) {
            // A null token type marks the end of input.
            val token = lexer.tokenType ?: break
            val styles = highlighter.getTokenHighlights(token).mapNotNull { scheme.getAttributes(it) }
            snippetStyle(styles)?.let { add(HighlightSpan(lexer.tokenStart, lexer.tokenEnd, it)) }
            lexer.advance()
        }
    }
}
