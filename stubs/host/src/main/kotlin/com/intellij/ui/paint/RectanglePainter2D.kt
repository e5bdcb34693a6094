// Stand-in for the IDE platform's rectangle painter: fills or draws a rounded rectangle.
package com.intellij.ui.paint

import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D

enum class RectanglePainter2D {
    FILL, DRAW;

    fun paint(g: Graphics2D, x: Double, y: Double, width: Double, height: Double, arc: Double?) {
        val shape = RoundRectangle2D.Double(x, y, width, height, arc ?: 0.0, arc ?: 0.0)
        if (this == FILL) g.fill(shape) else g.draw(shape)
    }
}
