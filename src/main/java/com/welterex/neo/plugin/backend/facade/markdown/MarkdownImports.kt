/*
 * Finds `@` references in Markdown text and turns them into normalized paths. `of` parses the text
 * with CommonMark, joins adjacent text leaves into runs, and matches `IMPORT` over each run.
 * `resolve` then maps each match against the home directory or the file's parent directory. The
 * parser and regex are shared across calls, while each call builds its own list of runs.
 */
package com.welterex.neo.plugin.backend.facade.markdown

import java.nio.file.InvalidPathException
import java.nio.file.Path
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Text
import org.commonmark.parser.Parser

/**
 * Extracts the `@import` references a Markdown file declares — `@` followed by a path, resolved
 * against the file's own directory, or against the home directory for a `~/` path.
 *
 * CommonMark parses once into a tree, so an `@import` shown as an inline code span (`` `@docs/a.md` ``)
 * or inside a link destination is structure the parser sees but never reports as text — it cannot be
 * mistaken for a real import. A fenced or indented code block has no inline parsing at all, so an
 * `@import` inside one likewise never surfaces as text. Only the literal text that remains is searched
 * for `@` references.
 */
internal object MarkdownImports {

    private const val HOME_PREFIX = "~/"

    private val PARSER: Parser = Parser.builder().build()
    /**
     * The lookbehind skips an `@` that follows a word character, as in "user@host", and the
     * capture runs to the next whitespace.
     */
    private val IMPORT = Regex("""(?<!\w)@(\S+)""")

    /**
     * The resolved imports of [text] (the file [file] sits in), without duplicates.
     */
    fun of(file: Path, text: String, homeDirectory: Path): List<Path> {
        // Concatenate *adjacent* text leaves before matching, since the parser may split one run of
        // text into several leaves; matching each leaf alone could miss an import spanning them.
        val runs = mutableListOf<StringBuilder>()
        PARSER.parse(text).accept(object : AbstractVisitor() {
            override fun visit(node: Text) {
                // `runs.last()` is the run that the preceding Text sibling created or extended,
                // since siblings are visited in order.
                if (node.previous is Text) runs.last().append(node.literal) else runs.add(StringBuilder(node.literal))
            }
        })
        // Duplicates are removed after normalization, so "@a.md" and "@./a.md" collapse to one
        // path.
        return runs
            .flatMap { run -> IMPORT.findAll(run).map { it.groupValues[1] }.toList() }
            .mapNotNull { resolve(file, it, homeDirectory) }
            .distinct()
    }

    private fun resolve(file: Path, reference: String, homeDirectory: Path): Path? =
        try {
            if (reference.startsWith(HOME_PREFIX)) {
                homeDirectory.resolve(reference.removePrefix(HOME_PREFIX)).normalize()
            } else {
                file.parent.resolve(reference).normalize()
            }
        } catch (e: InvalidPathException) {
            // A reference that is not a valid path on this file system is dropped instead of
            // failing the whole extraction.
            null
        }
}
