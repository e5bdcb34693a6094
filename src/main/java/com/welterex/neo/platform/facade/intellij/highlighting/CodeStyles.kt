/*
 * Bridges editor colour settings to the facade's `HighlightStyle`. `currentScheme` picks the
 * colour scheme whose darkness fits the UI theme. `snippetStyle` folds the text attribute layers
 * over a snippet into one style, with later layers winning for colours.
 */
package com.welterex.neo.platform.facade.intellij.highlighting

import com.welterex.neo.platform.facade.highlighting.HighlightStyle
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import java.awt.Font

/**
 * The editor scheme matching the current UI theme: the global scheme when its
 * dark/light flag agrees with the theme's brightness, otherwise the scheme for
 * the current UI theme.
 */
fun currentScheme(): EditorColorsScheme {
  val manager = EditorColorsManager.getInstance()
  val global = manager.getGlobalScheme()
  // Keeps the user's global scheme only when its darkness matches the theme; e.g. a dark editor
  // under a dark theme keeps the global scheme, while a dark editor under a light theme switches.
  return if (manager.isDarkEditor == !JBColor.isBright()) global else manager.getSchemeForCurrentUITheme()
}

/**
 * The style of a snippet covered by the given attribute layers: the last foreground and background set, bold or italic if any
 * layer says so, and `null` when the result is plain.
 */
fun snippetStyle(attributes: List<TextAttributes>): HighlightStyle? {
  // Colours are kept as packed RGB ints. A later layer's colour overrides an earlier one.
  val foreground = attributes.lastOrNull { it.foregroundColor != null }?.foregroundColor?.rgb
  val background = attributes.lastOrNull { it.backgroundColor != null }?.backgroundColor?.rgb
  // `fontType` is a bit mask, so `BOLD | ITALIC` counts as both bold and italic.
  val bold = attributes.any { it.fontType and Font.BOLD != 0 }
  val italic = attributes.any { it.fontType and Font.ITALIC != 0 }
  // An empty list, or layers that set nothing, give `null`.
  return HighlightStyle(foreground, background, bold, italic).takeUnless { it == PlainStyle }
}

private val PlainStyle = HighlightStyle(null, null, false, false)
