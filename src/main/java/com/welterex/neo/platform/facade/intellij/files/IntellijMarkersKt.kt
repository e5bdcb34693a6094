/*
 * Holds the drawing routine that both gutter renderers share: it paints a rounded, antialiased
 * purple bar, with its width scaled for HiDPI, on a copy of the graphics context.
 */
@file:JvmName("IntellijMarkersKt")

package com.welterex.neo.platform.facade.intellij.files

import com.intellij.ui.paint.RectanglePainter2D
import com.intellij.ui.scale.JBUIScale
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

/** Fill color of the gutter markers: a fixed purple. */
private val MarkerColor = Color(0x9B, 0x5D, 0xD9)

/** How wide the painted segment is, in unscaled pixels, before [JBUIScale] applies HiDPI scaling. */
private const val STRIPE_WIDTH = 4

/**
 * Paints a vertical segment in [MarkerColor] at [x]/[y] with the given [height], shared by
 * [ChangedLineMarkerRenderer] and [DeletedLineMarkerRenderer]; callers only differ in the box they position.
 */
internal fun fillMarker(graphics: Graphics, x: Int, y: Int, height: Int) {
    // Works on a copy so the hint and color changes never reach the caller's Graphics. The finally
    // block disposes the copy even if painting throws.
    val g = graphics.create() as Graphics2D
    try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = MarkerColor
        // Example: at scale 2 the width becomes 8 pixels, and the arc matches it.
        val width = JBUIScale.scale(STRIPE_WIDTH)
        // The arc equals the width, so the bar's ends are rounded.
        RectanglePainter2D.FILL.paint(g, x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble(), width.toDouble())
    } finally {
        g.dispose()
    }
}
