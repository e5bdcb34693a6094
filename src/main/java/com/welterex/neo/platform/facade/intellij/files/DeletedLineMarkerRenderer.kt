/*
 * Draws the deletion notch by centering a fillMarker segment on the top edge of the line
 * rectangle, where that segment is twice the scaled half height minus two pixels.
 */
package com.welterex.neo.platform.facade.intellij.files

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.ui.scale.JBUIScale
import java.awt.Graphics
import java.awt.Rectangle

/**
 * Paints a short notch for a pure deletion (a zero-length
 * [com.welterex.neo.platform.facade.files.TextRange]).
 */
internal object DeletedLineMarkerRenderer : LineMarkerRenderer {
    // Half the notch height in unscaled units.
    private const val NOTCH_HALF_HEIGHT = 5

    override fun paint(editor: Editor, graphics: Graphics, rectangle: Rectangle) {
        // Example at scale 1 with rectangle.y=100: notchHeight is 5, so the segment starts at 96
        // with height 8 and spans 96..104 around y=100.
        val notchHeight = JBUIScale.scale(NOTCH_HALF_HEIGHT)
        // Center the notch on the top edge of [rectangle].
        fillMarker(graphics, x = rectangle.x, y = rectangle.y - notchHeight + 1, height = notchHeight * 2 - 2)
    }
}
