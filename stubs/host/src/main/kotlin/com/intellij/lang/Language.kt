// Stand-in for the IDE platform's languages and file types. The host knows a few common languages by their
// keywords and comment marks; its plain lexer (com.intellij.lexer) colours keywords, strings, numbers and
// comments of any of them.
package com.intellij.lang

import java.util.concurrent.CopyOnWriteArrayList

open class Language(
    val id: String,
    val displayName: String = id,
    val keywords: Set<String> = emptySet(),
    val lineComment: String? = "//",
    val extensions: List<String> = emptyList(),
) {
    init {
        // Every instance is appended, even one whose id is already registered, whereas the
        // platform's Language refuses a second language with the same id.
        registered += this
    }

    override fun toString() = "Language: $id"

    companion object {
        private val registered = CopyOnWriteArrayList<Language>()

        @JvmStatic
        fun getRegisteredLanguages(): Collection<Language> = registered

        init {
            val c = setOf("if", "else", "for", "while", "do", "return", "break", "continue", "switch", "case", "default", "new", "null", "true", "false", "this", "class", "try", "catch", "finally", "throw")
            Language("kotlin", "Kotlin", c + setOf("fun", "val", "var", "object", "interface", "when", "is", "in", "as", "package", "import", "data", "sealed", "override", "private", "internal", "public", "suspend"), "//", listOf("kt", "kts"))
            Language("JAVA", "Java", c + setOf("public", "private", "protected", "static", "final", "void", "int", "long", "boolean", "package", "import", "extends", "implements", "interface", "record"), "//", listOf("java"))
            Language("Python", "Python", setOf("def", "class", "if", "elif", "else", "for", "while", "return", "import", "from", "as", "with", "try", "except", "finally", "raise", "None", "True", "False", "lambda", "yield", "pass", "in", "is", "not", "and", "or"), "#", listOf("py"))
            Language("JavaScript", "JavaScript", c + setOf("function", "const", "let", "var", "import", "export", "from", "async", "await", "undefined", "typeof"), "//", listOf("js", "mjs"))
            Language("TypeScript", "TypeScript", c + setOf("function", "const", "let", "var", "import", "export", "from", "async", "await", "interface", "type", "enum", "undefined"), "//", listOf("ts", "tsx"))
            Language("Shell Script", "Shell", setOf("if", "then", "else", "fi", "for", "do", "done", "while", "case", "esac", "function", "echo", "export", "local", "return"), "#", listOf("sh", "bash"))
            Language("JSON", "JSON", setOf("true", "false", "null"), null, listOf("json"))
        }
    }
}
