/*
 * Embeds a Compose surface in Swing so that the Swing layout sizes it by the content's measured
 * height. The configure block stores the created panel in a local variable. The root Box then
 * reports each new size through onSizeChanged, and followContentHeight turns that pixel height
 * into a preferred size. If a size arrives while the stored panel is still null, that update is
 * skipped.
 */
package com.welterex.neo.ui.foundation.swing

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import org.jetbrains.jewel.bridge.JewelComposePanel
import java.awt.Dimension
import javax.swing.JComponent
import kotlin.math.ceil

/**
 * A [JewelComposePanel] that reports [content]'s natural height to its parent. The returned
 * component starts at height 1; once the content is measured it sizes itself to the content
 * (rounded up to a whole pixel, so nothing is clipped), and follows the content if it later
 * grows or shrinks.
 *
 * @param content The root composable of the embedded Compose surface.
 * @return A Swing component sized to [content]'s measured height.
 */
public fun contentHeightComposePanel(content: @Composable () -> Unit): JComponent {
    var panel: ComposePanel? = null
    return JewelComposePanel(
        config = {
            preferredSize = Dimension(0, 1)
            panel = this
        },
    ) {
        // With unbounded = true the content is measured at its natural height even when the panel
        // is shorter, so the first report is not capped at 1.
        Box(Modifier.fillMaxWidth().wrapContentHeight(align = Alignment.Top, unbounded = true).onSizeChanged { contentSize ->
            panel?.followContentHeight(contentSize)
        }) {
            content()
        }
    }
}

private fun ComposePanel.followContentHeight(contentSize: IntSize) {
    // Compose reports device pixels while Swing sizes are in scaled units, so the height is
    // divided by the vertical scale. For example, 301 px at scale 2.0 gives 150.5, which rounds up
    // to 151.
    val deviceScale = graphicsConfiguration?.defaultTransform?.scaleY ?: 1.0
    preferredSize = Dimension(width, ceil(contentSize.height / deviceScale).toInt())
    // Revalidating makes the parent layout read the new preferred height; the current width is
    // left unchanged.
    revalidate()
}
