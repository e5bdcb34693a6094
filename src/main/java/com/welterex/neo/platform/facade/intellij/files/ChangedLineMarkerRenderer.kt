/*
 * Draws the gutter bar for a changed range by passing the line rectangle to fillMarker, inset by
 * one pixel at top and bottom.
 */
package com.welterex.neo.platform.facade.intellij.files

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import java.awt.Graphics
import java.awt.Rectangle

/**
 * Paints a marker bar over the lines of a non-empty range: a zero-length range is a pure
 * deletion, not a change, so it gets [DeletedLineMarkerRenderer]'s notch instead.
 */
internal object ChangedLineMarkerRenderer : LineMarkerRenderer {
    override fun paint(editor: Editor, graphics: Graphics, rectangle: Rectangle) {
        // Example: a rectangle at y=100 with height 20 paints from y=101 with height 18.
        fillMarker(graphics, x = rectangle.x, y = rectangle.y + 1, height = rectangle.height - 2)
    }
}
