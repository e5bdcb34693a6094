// Stand-in for the IDE platform's icon loader: raster images load from the class path; SVG (which the JDK
// cannot draw) and missing files become a plain grey placeholder shape.
package com.intellij.openapi.util

import com.intellij.icons.PlainIcon
import java.awt.Color
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, classLoader: ClassLoader): Icon {
        val image = classLoader.getResource(path.removePrefix("/"))?.let { url -> runCatching { ImageIO.read(url) }.getOrNull() }
        return image?.let(::ImageIcon) ?: PlainIcon(Color(0x80, 0x80, 0x88), square = true)
    }
}
