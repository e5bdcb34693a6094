/*
 * Tests workspace rules as plain functions with no host running: editorSelectionOf over a fixed
 * four-line text, String.withEdits over short strings, and parsePorcelainWorktrees over a
 * hand-written git worktree listing.
 */
package com.welterex.neo.platform

import com.welterex.neo.platform.facade.files.EditorPosition
import com.welterex.neo.platform.facade.files.EditorSelection
import com.welterex.neo.platform.facade.files.TextEdit
import com.welterex.neo.platform.facade.files.TextRange
import com.welterex.neo.platform.facade.files.withEdits
import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeHead
import com.welterex.neo.platform.facade.intellij.git.parsePorcelainWorktrees
import com.welterex.neo.platform.facade.intellij.workspace.editorSelectionOf
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

/** The rules of editor selections (attached to the chat), of edit batches (a change's revert) and of git worktree listings. */
class WorkspaceRulesTest {
    @Nested
    inner class Selections {
        private val file = Path.of("/w/Main.kt")

        // "ab\ncd\nef\n": lines start at 0, 3, 6 and 9.
        private val lineStarts = listOf(0, 3, 6, 9)
        private fun lineOf(offset: Int) = lineStarts.indexOfLast { it <= offset }
        /**
         * One caret: single-element start and end arrays; the trailing lambda gives a line's start
         * offset.
         */
        private fun select(start: Int, end: Int, path: Path? = file) =
            editorSelectionOf(path, intArrayOf(start), intArrayOf(end), ::lineOf) { lineStarts[it] }

        @Test
        fun `a selection ending at a line start stops at the end of the line before`() {
            assertEquals(EditorSelection(file, EditorPosition(1, 2), EditorPosition(2, 3)), select(1, 6))
        }

        @Test
        fun `an empty selection, several carets or a file outside the disk give nothing`() {
            assertNull(select(4, 4))
            // Two carets give null even though each of their ranges is non-empty.
            assertNull(editorSelectionOf(file, intArrayOf(0, 3), intArrayOf(1, 4), ::lineOf) { lineStarts[it] })
            assertNull(select(0, 2, path = null))
        }
    }

    @Test
    fun `a batch of edits is bounded by the original text and never throws`() {
        // Inserting at 3 on abc appends XYZ; the range 1..5 runs past length 3 and leaves the text
        // unchanged.
        assertEquals("abcXYZ", "abc".withEdits(listOf(TextEdit(TextRange(3, 3), "XYZ"), TextEdit(TextRange(1, 5), "-"))))
        // Both ranges are read against the original text: 4..6 deletes ef, and 4..5, which
        // overlaps it, has no effect.
        assertEquals("abcd", "abcdef".withEdits(listOf(TextEdit(TextRange(4, 6), ""), TextEdit(TextRange(4, 5), "x"))))
    }

    @Test
    fun `porcelain worktree listing keeps branches and detached heads and skips bare and prunable entries`() {
        // Entries are blocks split by blank lines; the prunable entry has a branch but is still
        // left out.
        val listing = """
            worktree /repo
            bare

            worktree /repo/main
            HEAD 1111
            branch refs/heads/main

            worktree /repo/detached
            HEAD 2222
            detached

            worktree /repo/gone
            HEAD 3333
            branch refs/heads/old
            prunable gitdir file points to non-existent location
        """.trimIndent().lines()

        // Paths come back absolute, and the branch name loses refs/heads/.
        assertEquals(
            listOf(
                Worktree(Path.of("/repo/main").toAbsolutePath(), WorktreeHead.Branch("main")),
                Worktree(Path.of("/repo/detached").toAbsolutePath(), WorktreeHead.Detached),
            ),
            parsePorcelainWorktrees(listing),
        )
    }
}
