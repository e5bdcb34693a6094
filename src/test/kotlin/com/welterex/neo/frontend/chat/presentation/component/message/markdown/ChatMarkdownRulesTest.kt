/*
 * Checks the markdown helpers a streamed answer is drawn with, using trees from the intellij
 * markdown parser with the GFM flavour: block reuse across growing text, line splitting of
 * streamed code, the tight code-span annotator and the table model with its column alignments.
 * parse builds a fresh tree on every call, and first searches it depth-first for one node of a
 * given type, so each test can hand that node to the helper under test. The block and line tests
 * call one helper instance several times with growing text to show what is kept between calls.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The markdown rules a streamed answer rests on: stable blocks, code lines, code spans and tables. */
class ChatMarkdownRulesTest {
    private fun parse(text: String): ASTNode = MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(text)

    /**
     * Depth-first: returns this node if its type matches, otherwise the first child subtree that
     * holds a match; firstNotNullOf throws when no child matches, and runCatching turns a child's
     * throw into null so the search moves on to its siblings.
     */
    private fun ASTNode.first(type: org.intellij.markdown.IElementType): ASTNode =
        if (this.type == type) this else children.firstNotNullOf { runCatching { it.first(type) }.getOrNull() }

    @Test
    fun `while an answer streams, finished blocks keep their parse and only the growing tail is new`() {
        // One instance serves both calls, so the second call can reuse blocks from the first.
        val blocks = StableMarkdownBlocks()
        val first = "Intro line.\n\nSecond"
        // first holds an intro paragraph and a short second paragraph.
        val firstBlocks = blocks.blocks(first, parse(first).children)
        // next grows the second paragraph and adds a code fence that is never closed.
        val next = "Intro line.\n\nSecond paragraph grows\n\n```kotlin\nval x = 1"
        val nextBlocks = blocks.blocks(next, parse(next).children)

        // The unchanged intro keeps the very node object it had before.
        assertSame(firstBlocks[0].node, nextBlocks[0].node)
        // A reused block keeps the text it was parsed from, here all of first.
        assertEquals(first, nextBlocks[0].content)
        // The last paragraph of the first parse, Second, is the one that grew.
        val grown = firstBlocks.indexOfLast { it.node.type == MarkdownElementTypes.PARAGRAPH }
        // The grown paragraph is parsed again and gets a new node.
        assertNotSame(firstBlocks[grown].node, nextBlocks[grown].node)
        assertEquals(next, nextBlocks[grown].content)
        assertEquals(next, nextBlocks.last().content)
        // The fence is still an open CODE_FENCE node while its closing backticks are missing.
        assertEquals(MarkdownElementTypes.CODE_FENCE, nextBlocks.last().node.type)
    }

    @Test
    fun `streamed code is split into lines, re-splitting only the unfinished last line`() {
        // One splitter is called with each text in turn.
        val splitter = StreamingLineSplitter()
        assertEquals(listOf("a", "bc"), splitter.lines("a\nbc"))
        // The earlier last line bc is now bcd and finished, and e is the new unfinished line.
        assertEquals(listOf("a", "bcd", "e"), splitter.lines("a\nbcd\ne"))
        // A trailing newline yields an empty last line; this text does not extend the previous
        // one, yet it still splits correctly.
        assertEquals(listOf("x", ""), splitter.lines("x\n"))
    }

    @Test
    fun `code spans drop their backticks, turn line ends into spaces and trim one padding space`() {
        // Finds the first code span, runs the annotator with line ends not kept as newlines, and
        // returns only the plain text it wrote.
        fun render(markdown: String): String {
            val root = parse(markdown)
            val span = root.first(MarkdownElementTypes.CODE_SPAN)
            val annotator = tightCodeSpanAnnotator(SpanStyle(), eolAsNewLine = false)
            return buildAnnotatedString { annotator.annotate!!.invoke(this, markdown, span) }.text
        }
        // Double backticks let the span hold a single backtick; the outer backticks and one
        // padding space on each side are removed, leaving a`b.
        assertEquals("a`b", render("use `` a`b `` here"))
        // The line end inside the span becomes a space.
        assertEquals("x y", render("`x\ny`"))
        // With a space on the left only, nothing is trimmed and the leading space stays.
        assertEquals(" a", render("` a`"))
    }

    @Test
    fun `tables take their column alignment from the delimiter row`() {
        // A header, a delimiter row of :--, --: and :-:, and two body rows, the last of which has
        // only two cells.
        val markdown = "| name | size | note |\n| :-- | --: | :-: |\n| a | 1 | x |\n| b | 2 |\n"
        val model = markdownTableModel(markdown, parse(markdown).first(GFMElementTypes.TABLE))
        assertEquals(
            listOf(MarkdownColumnAlignment.Start, MarkdownColumnAlignment.End, MarkdownColumnAlignment.Center),
            model.alignments,
        )
        assertEquals(true, model.hasHeader)
        // The header counts as a row, and the short last row stays at two cells.
        assertEquals(listOf(3, 3, 2), model.rows.map { it.size })
        // Cells that are not alignment markers, such as abc and ::, fall back to Start.
        assertEquals(listOf(MarkdownColumnAlignment.Start, MarkdownColumnAlignment.Start), columnAlignments("| abc | :: |"))
    }
}
