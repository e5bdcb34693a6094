// Stand-ins for the IDE platform's JBUI and UIUtil: scaled sizes, empty borders, badge colours and the
// colours of error and help text, taken from the Swing look and feel where it has them.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
    @JvmStatic
    fun scale(value: Int): Int = value

    @JvmStatic
    fun size(width: Int, height: Int): Dimension = Dimension(width, height)

    object Borders {
        @JvmStatic
        fun empty(insets: Insets): Border = BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)

        @JvmStatic
        fun empty(all: Int): Border = BorderFactory.createEmptyBorder(all, all, all, all)
    }

    object CurrentTheme {
        object IconBadge {
            @JvmField val SUCCESS: Color = Color(0x3C, 0xA0, 0x46)
            @JvmField val WARNING: Color = Color(0xE0, 0x9A, 0x1E)
            @JvmField val ERROR: Color = Color(0xD6, 0x3B, 0x3B)
        }
    }
}

object UIUtil {
    @JvmField
    val PANEL_REGULAR_INSETS: Insets = Insets(8, 12, 8, 12)

    @JvmStatic
    fun getErrorForeground(): Color = Color(0xC0, 0x30, 0x30)

    @JvmStatic
    fun getContextHelpForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color(0x78, 0x78, 0x78)
}
