// Stand-ins for the IDE platform's colour schemes: text attribute keys, a light and a dark scheme colouring the
// keys of the host's plain lexer, the editor font, and the topic told when the scheme changes.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import com.intellij.util.messages.Topic
import java.awt.Color
import java.awt.Font

class TextAttributesKey private constructor(val externalName: String) {
    override fun toString() = externalName

    companion object {
        @JvmStatic
        fun createTextAttributesKey(name: String): TextAttributesKey = TextAttributesKey(name)
    }
}

class EditorColorsScheme(val name: String, private val attributes: Map<String, TextAttributes>) {
    fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key.externalName]
}

fun interface EditorColorsListener {
    fun globalSchemeChange(scheme: EditorColorsScheme?)
}

class EditorColorsManager private constructor() {
    private val light = EditorColorsScheme(
        "Light",
        mapOf(
            "KEYWORD" to TextAttributes(Color(0x00, 0x33, 0xB3), null, Font.BOLD),
            "STRING" to TextAttributes(Color(0x06, 0x7D, 0x17)),
            "NUMBER" to TextAttributes(Color(0x17, 0x50, 0xEB)),
            "COMMENT" to TextAttributes(Color(0x8C, 0x8C, 0x8C), null, Font.ITALIC),
        ),
    )
    private val dark = EditorColorsScheme(
        "Dark",
        mapOf(
            "KEYWORD" to TextAttributes(Color(0xCF, 0x8E, 0x6D), null, Font.BOLD),
            "STRING" to TextAttributes(Color(0x6A, 0xAB, 0x73)),
            "NUMBER" to TextAttributes(Color(0x2A, 0xAC, 0xB8)),
            "COMMENT" to TextAttributes(Color(0x7A, 0x7E, 0x85), null, Font.ITALIC),
        ),
    )

    /** Whether the editor scheme is dark; follows the UI theme. */
    val isDarkEditor: Boolean get() = !JBColor.isBright()

    /**
     * Only two fixed schemes exist here, and the pick follows whether the UI theme is bright; in
     * the IDE platform the global scheme is the one the user selected, which can differ from the
     * UI theme, and isDarkEditor is judged from that scheme's background.
     */
    fun getGlobalScheme(): EditorColorsScheme = if (isDarkEditor) dark else light

    fun getSchemeForCurrentUITheme(): EditorColorsScheme = if (JBColor.isBright()) light else dark

    companion object {
        @JvmField
        val TOPIC = Topic("editor colors", EditorColorsListener::class.java)

        private val instance = EditorColorsManager()

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }
}

enum class EditorFontType {
    PLAIN, BOLD;

    companion object {
        /**
         * Always a fixed 13-point monospaced font here, not the font set in the global colour
         * scheme.
         */
        @JvmStatic
        fun getGlobalPlainFont(): Font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    }
}
