// Stand-ins for the IDE platform's editor markup: range highlighters that paint over the text or in the gutter.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

class TextAttributes(
    var foregroundColor: Color? = null,
    var backgroundColor: Color? = null,
    var fontType: Int = java.awt.Font.PLAIN,
)

interface LineMarkerRenderer {
    fun paint(editor: Editor, g: Graphics, r: Rectangle)
}

interface LineMarkerRendererEx : LineMarkerRenderer {
    enum class Position { LEFT, RIGHT, CUSTOM }

    fun getPosition(): Position
}

interface CustomHighlighterRenderer {
    fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}

/**
 * Offsets here are fixed at creation and do not follow edits, unlike the platform's range
 * highlighters, which shift as the document changes.
 */
class RangeHighlighter internal constructor(
    private val model: MarkupModel,
    val startOffset: Int,
    val endOffset: Int,
    val layer: Int,
    val textAttributes: TextAttributes?,
    val targetArea: HighlighterTargetArea,
) {
    var lineMarkerRenderer: LineMarkerRenderer? = null
        set(value) {
            field = value
            model.changed()
        }
    var customRenderer: CustomHighlighterRenderer? = null
        set(value) {
            field = value
            model.changed()
        }

    val isValid: Boolean get() = this in model.allHighlighters

    fun dispose() = model.removeHighlighter(this)
}

class MarkupModel(private val onChange: () -> Unit) {
    private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

    val allHighlighters: List<RangeHighlighter> get() = highlighters

    fun addRangeHighlighter(
        startOffset: Int,
        endOffset: Int,
        layer: Int,
        textAttributes: TextAttributes?,
        targetArea: HighlighterTargetArea,
    ): RangeHighlighter = RangeHighlighter(this, startOffset, endOffset, layer, textAttributes, targetArea).also {
        highlighters += it
        onChange()
    }

    fun removeHighlighter(highlighter: RangeHighlighter) {
        if (highlighters.remove(highlighter)) onChange()
    }

    internal fun changed() = onChange()
}
