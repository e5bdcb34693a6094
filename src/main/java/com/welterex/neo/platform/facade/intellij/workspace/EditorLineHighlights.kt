/*
 * Draws an accent frame around a 1-based line range in every open editor showing a given file,
 * driven by one StateFlow per add call. Each add keeps its own list of placed highlighters and
 * rebuilds it from scratch on every flow emission and every file-open event, so both triggers
 * converge on the flow's current value. Each highlighter carries a text-area renderer and a gutter
 * renderer that share one RangeLines and call paintBorder with overlapping horizontal extents, so
 * the two parts meet as one frame.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.EditorLineHighlight
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Paints [StateFlow] line highlights of one project into its open editors: a rounded accent
 * border around the highlighted lines, spanning both the gutter and the text area.
 *
 * The highlighters sit on layer 5999, just below the selection layer.
 *
 * The render target is a [EditorLineHighlight.path] match re-checked on every
 * [FileEditorManagerListener.fileOpened], so the highlight appears wherever the document is shown.
 * Each [add] is bound to [scope] and lives exactly as long as it.
 */
class EditorLineHighlights(
    private val project: Project,
    private val scope: CoroutineScope,
) {

    /**
     * Starts maintaining [highlight] in this project's editors until [scope] completes: a
     * message-bus subscription re-syncs whenever a file is opened and is disconnected when
     * [scope]'s Job completes. On the EDT, each emission resets the shown highlighters to the
     * current value, per open editor whose document's file path equals [EditorLineHighlight.path];
     * `null` clears everything. The shown highlighters are disposed when collection ends.
     */
    fun add(highlight: StateFlow<EditorLineHighlight?>) {
        // Owned by this single add call; syncAll rebuilds it and the collector's finally block
        // empties it, so separate add calls never dispose each other's highlighters.
        val shown = mutableListOf<RangeHighlighter>()

        // Snapshot semantics over the project's open editors: clear all, then apply the current
        // highlight's line range (if any) to every open editor whose document lives at its path.
        @RequiresEdt
        fun syncAll() {
            // Disposing removes the markup from its editor; clearing the list alone would leave
            // the old border painted.
            shown.forEach(RangeHighlighter::dispose)
            shown.clear()
            // Returning after the clear means a null emission leaves no highlighter in any editor.
            val wanted = highlight.value ?: return

            val manager = FileEditorManager.getInstance(project)
            // Non-text editors are skipped, and a file shown in several editors, such as split
            // views, gets one highlighter per editor.
            manager.allEditors
                .mapNotNull { (it as? TextEditor)?.editor as? EditorEx }
                .filter { it.document.filePath() == wanted.path }
                .forEach { editor -> highlighterOf(editor, wanted)?.let(shown::add) }
        }

        val connection = project.messageBus.connect()
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            // Re-sync so a newly opened editor shows the current highlight.
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) =
                syncAll()
        })
        // Fires on normal, failed or cancelled completion, so fileOpened stops calling syncAll
        // once the scope is over.
        scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() }
        scope.launch(Dispatchers.EDT) {
            try {
                // A StateFlow delivers its current value first, which paints the initial state,
                // and its collect never returns by itself, so this ends only when the scope is
                // cancelled.
                highlight.collect { syncAll() }
            } finally {
                // Runs on cancellation as well, so the editors are cleaned up once the scope ends.
                shown.forEach(RangeHighlighter::dispose)
                shown.clear()
            }
        }
    }

    /** The whole-line highlighter over the stripe's line range, or null when the lines aren't here. */
    private fun highlighterOf(
        editor: EditorEx,
        highlight: EditorLineHighlight,
    ): RangeHighlighter? {
        val document = editor.document
        val first = highlight.lines.first
        val last = highlight.lines.last
        // Lines are 1-based and inclusive: in a 10-line document 3..5 passes, while 0..2, 8..12
        // and an empty 5..4 all return null.
        if (first < 1 || last > document.lineCount || first > last) return null
        return editor.markupModel.addRangeHighlighter(
            document.getLineStartOffset(first - 1),
            document.getLineEndOffset(last - 1),
            5999, // just below HighlighterLayer.SELECTION
            null,
            HighlighterTargetArea.LINES_IN_RANGE,
        ).apply {
            // Both renderers get this one object, so the gutter and text-area parts always compute
            // the same top and bottom.
            val lines = RangeLines(first - 1, last - 1)
            customRenderer = TextAreaBorder(lines)
            lineMarkerRenderer = GutterBorder(lines)
        }
    }

    /**
     * Maps a 0-based logical line span to pixel y coordinates in the editor.
     */
    private class RangeLines(private val firstLine: Int, private val lastLine: Int) {
        /** Pixel top of the first line — visual, so it tracks code folding like the text does. */
        fun top(editor: Editor): Int = editor.visualLineToY(visualLine(editor, firstLine))
        /** Pixel bottom of the last line — visual, like [top]. */
        fun bottom(editor: Editor): Int = editor.visualLineToY(visualLine(editor, lastLine)) + editor.lineHeight

        /**
         * Column 0 is enough because only the visual line number is used.
         */
        private fun visualLine(editor: Editor, line: Int) =
            editor.logicalToVisualPosition(LogicalPosition(line, 0)).line
    }

    /** Rounded border across the viewport's text area for the range's lines. */
    private class TextAreaBorder(private val lines: RangeLines) : CustomHighlighterRenderer {
        override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
            // Using the visible area keeps the border spanning the viewport while scrolling
            // horizontally; at scale 1 with x 0 and width 800 it runs from -12 to 798.
            val view = editor.scrollingModel.visibleArea
            // Extend the left end past the visible area so it joins the gutter border; inset the
            // right end slightly from the viewport's edge.
            val extend = JBUI.scale(BORDER_ARC) * 2
            paintBorder(
                g,
                left = view.x - extend,
                right = view.x + view.width - JBUI.scale(BORDER_INSET),
                top = lines.top(editor),
                bottom = lines.bottom(editor),
            )
        }
    }

    /**
     * Gutter part of the border, drawn from a small inset to past the gutter's right edge so it
     * overlaps the text-area border into one continuous frame.
     */
    private class GutterBorder(private val lines: RangeLines) : LineMarkerRendererEx {
        /**
         * The rectangle r is ignored; with a 60 px gutter at scale 1 the border runs from 2 to 72,
         * so its right corners fall inside the text area under the other part.
         */
        override fun paint(editor: Editor, g: Graphics, r: Rectangle) =
            // Extend past the gutter's right edge by two arcs.
            paintBorder(
                g,
                left = JBUI.scale(BORDER_INSET),
                right = (editor as EditorEx).gutterComponentEx.width + JBUI.scale(BORDER_ARC) * 2,
                top = lines.top(editor),
                bottom = lines.bottom(editor),
            )
        /**
         * CUSTOM leaves the horizontal placement to the coordinates chosen in paint.
         */
        override fun getPosition() = LineMarkerRendererEx.Position.CUSTOM
    }

    private companion object {
        /** Accented and translucent — reads as a decoration, not a command. */
        val BORDER_COLOR: Color = JBColor(Color(53, 116, 240, BORDER_ALPHA), Color(84, 138, 247, BORDER_ALPHA))

        const val BORDER_INSET = 2      // px, scaled
        const val BORDER_ARC = 6        // px, scaled
        const val BORDER_WIDTH = 1      // px, scaled
        /**
         * Out of 255, so the border is drawn at about 40% opacity.
         */
        const val BORDER_ALPHA = 102

        fun paintBorder(g: Graphics, left: Int, right: Int, top: Int, bottom: Int) {
            // Scaled once and used as both arc width and height.
            val arc = JBUI.scale(BORDER_ARC)

            // A copy keeps the hint, color and stroke changes from leaking into the editor's own
            // Graphics; it is released in finally.
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = BORDER_COLOR
                g2.stroke = BasicStroke(JBUI.scale(BORDER_WIDTH).toFloat())
                // The width and height shrink by one because drawRoundRect's outline covers width
                // + 1 pixels, so left 0 and right 100 yield an outline over x 0 to 99.
                g2.drawRoundRect(left, top, (right - left) - 1, (bottom - top) - 1, arc, arc)
            } finally {
                g2.dispose()
            }
        }
    }
}
