// Stand-in for the IDE platform's bundled icons: each is a plain solid shape in its own colour (the platform's
// art is not served here).
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** A solid placeholder shape: a circle, or a rounded square when [square]. */
class PlainIcon(val color: Color, private val square: Boolean = false, private val size: Int = 16) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = if (c == null || c.isEnabled) color else Color.GRAY
            // Paints a shape inset 2 pixels per side, so the default 16-pixel icon shows a
            // 12-pixel circle or rounded square, and turns grey on a disabled component, where the
            // platform's icons paint image resources.
            if (square) g2.fillRoundRect(x + 2, y + 2, size - 4, size - 4, 4, 4) else g2.fillOval(x + 2, y + 2, size - 4, size - 4)
        } finally {
            g2.dispose()
        }
    }

    override fun getIconWidth() = size
    override fun getIconHeight() = size
}

object AllIcons {
    object General {
        @JvmField val Add: Icon = PlainIcon(Color(0x3C, 0xA0, 0x46))
        @JvmField val Settings: Icon = PlainIcon(Color(0x6E, 0x6E, 0x78), square = true)
        @JvmField val User: Icon = PlainIcon(Color(0x38, 0x74, 0xD8))
        @JvmField val Information: Icon = PlainIcon(Color(0x38, 0x74, 0xD8), square = true)
        @JvmField val Warning: Icon = PlainIcon(Color(0xE0, 0x9A, 0x1E))
        @JvmField val Error: Icon = PlainIcon(Color(0xD6, 0x3B, 0x3B))
    }

    object Actions {
        @JvmField val Refresh: Icon = PlainIcon(Color(0x2E, 0x9C, 0x9C))
        @JvmField val MoveToWindow: Icon = PlainIcon(Color(0x7B, 0x5C, 0xC8), square = true)
        @JvmField val MoveToBottomRight: Icon = PlainIcon(Color(0x9B, 0x6C, 0xD8))
        @JvmField val Find: Icon = PlainIcon(Color(0x4A, 0x4A, 0x52))
        @JvmField val MenuOpen: Icon = PlainIcon(Color(0xB0, 0x7A, 0x2A), square = true)
    }

    object ToolbarDecorator {
        @JvmField val Export: Icon = PlainIcon(Color(0x2A, 0x7A, 0xB0), square = true)
        @JvmField val Import: Icon = PlainIcon(Color(0x2A, 0xB0, 0x7A), square = true)
    }

    object Nodes {
        @JvmField val Folder: Icon = PlainIcon(Color(0xC8, 0xA0, 0x3C), square = true)
    }

    object Ide {
        @JvmField val External_link_arrow: Icon = PlainIcon(Color(0x1E, 0x5A, 0xC8))
    }

    object Vcs {
        @JvmField val History: Icon = PlainIcon(Color(0x8C, 0x5A, 0x3C))
    }
}
