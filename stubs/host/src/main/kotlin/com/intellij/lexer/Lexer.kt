// Stand-in for the IDE platform's lexers: a plain lexer that splits code into keywords, strings, numbers,
// comments and other text by the language's keywords and comment mark.
package com.intellij.lexer

import com.intellij.lang.Language

interface Lexer {
    val tokenType: Any?
    val tokenStart: Int
    val tokenEnd: Int
    /**
     * Always lexes the whole buffer from offset 0 with no lexer state, unlike the platform's
     * Lexer, whose start also takes start and end offsets and an initial state so it can restart
     * mid-text.
     */
    fun start(buffer: CharSequence)
    fun advance()
}

class PlainLexer(private val language: Language) : Lexer {
    enum class Token { KEYWORD, STRING, NUMBER, COMMENT, TEXT }

    private var buffer: CharSequence = ""
    override var tokenType: Token? = null
        private set
    override var tokenStart = 0
        private set
    override var tokenEnd = 0
        private set

    override fun start(buffer: CharSequence) {
        this.buffer = buffer
        tokenEnd = 0
        advance()
    }

    override fun advance() {
        tokenStart = tokenEnd
        if (tokenStart >= buffer.length) {
            tokenType = null
            return
        }
        val c = buffer[tokenStart]
        val comment = language.lineComment
        var end = tokenStart + 1
        tokenType = when {
            comment != null && buffer.startsWith(comment, tokenStart) -> {
                end = buffer.indexOf('\n', tokenStart).let { if (it < 0) buffer.length else it }
                Token.COMMENT
            }
            c == '"' || c == '\'' -> {
                while (end < buffer.length && buffer[end] != c && buffer[end] != '\n') end += if (buffer[end] == '\\') 2 else 1
                end = minOf(end + 1, buffer.length)
                Token.STRING
            }
            c.isDigit() -> {
                while (end < buffer.length && (buffer[end].isLetterOrDigit() || buffer[end] == '.' || buffer[end] == '_')) end++
                Token.NUMBER
            }
            c.isLetter() || c == '_' -> {
                while (end < buffer.length && (buffer[end].isLetterOrDigit() || buffer[end] == '_')) end++
                if (buffer.substring(tokenStart, end) in language.keywords) Token.KEYWORD else Token.TEXT
            }
            else -> {
                while (end < buffer.length && !buffer[end].isLetterOrDigit() && buffer[end] !in "\"'_" &&
                    (comment == null || !buffer.startsWith(comment, end))) end++
                Token.TEXT
            }
        }
        tokenEnd = end
    }
}
