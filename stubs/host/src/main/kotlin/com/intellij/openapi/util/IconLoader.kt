// Stand-in for the IDE platform's icon loader: raster images load from the class path, SVG files are drawn by
// Compose's SVG painter into a 16 x 16 image; missing files become a plain grey placeholder shape.
package com.intellij.openapi.util

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.intellij.icons.PlainIcon
import java.awt.Color
import java.net.URL
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, classLoader: ClassLoader): Icon {
        val image = classLoader.getResource(path.removePrefix("/"))?.let { url -> runCatching { read(url) }.getOrNull() }
        return image?.let(::ImageIcon) ?: PlainIcon(Color(0x80, 0x80, 0x88), square = true)
    }

    private fun read(url: URL): java.awt.Image? =
        if (!url.path.endsWith(".svg")) ImageIO.read(url)
        else url.openStream().use { loadSvgPainter(it, Density(1f)) }.toAwtImage(Density(1f), LayoutDirection.Ltr, Size(16f, 16f))
}
