/*
 * Builds the markdown renderer's colors and typography from the current Jewel theme and
 * composition locals, so chat markdown matches the surrounding UI. Both composables read every
 * theme value first and pass them all as remember keys. The objects are rebuilt only when one of
 * those values changes; otherwise the same instance is reused across recompositions.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import com.mikepenz.markdown.model.DefaultMarkdownColors
import com.mikepenz.markdown.model.DefaultMarkdownTypography
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownTypography
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.theme.linkStyle

@Composable
internal fun rememberChatMarkdownColors(): MarkdownColors {
    val content = LocalContentColor.current
    val panel = JewelTheme.globalColors.panelBackground
    val border = JewelTheme.globalColors.borders.normal
    // Every value read above is a key, so a theme switch that changes any of them yields fresh
    // colors.
    return remember(content, panel, border) {
        DefaultMarkdownColors(
            content,
            panel,
            content.copy(alpha = ChatMarkdownTokens.Text.InlineCodeBackgroundAlpha),
            border,
            Color.Transparent,
            highlightText = content,
            highlightBackground = content.copy(alpha = 0.2f),
        )
    }
}

@Composable
internal fun rememberChatMarkdownTypography(): MarkdownTypography {
    val uiBase = LocalTextStyle.current
    val editorBase = JewelTheme.editorTextStyle
    val contentColor = LocalContentColor.current
    val linkColors = JewelTheme.linkStyle.colors
    return remember(uiBase, editorBase, contentColor, linkColors) {
        val text = uiBase.copy(color = contentColor)
        // Uses the editor font but takes its size and line height from the UI text, so code keeps
        // the same line metrics as the prose around it.
        val code = editorBase.copy(
            color = contentColor,
            fontSize = text.fontSize,
            lineHeight = text.lineHeight,
        )
        // The arguments are positional, so their order must follow the constructor's parameters or
        // styles silently swap. The first six are heading styles: three token sizes, then the body
        // size in bold and twice in semibold.
        DefaultMarkdownTypography(
            text.asHeading(ChatMarkdownTokens.Text.HeadingH1Size, FontWeight.Bold),
            text.asHeading(ChatMarkdownTokens.Text.HeadingH2Size, FontWeight.Bold),
            text.asHeading(ChatMarkdownTokens.Text.HeadingH3Size, FontWeight.Bold),
            text.asHeading(text.fontSize, FontWeight.Bold),
            text.asHeading(text.fontSize, FontWeight.SemiBold),
            text.asHeading(text.fontSize, FontWeight.SemiBold),
            text,
            code,
            code,
            text,
            text,
            text,
            text,
            text,
            TextLinkStyles(
                style = SpanStyle(color = linkColors.content),
                hoveredStyle = SpanStyle(
                    color = linkColors.contentHovered,
                    textDecoration = TextDecoration.Underline,
                ),
            ),
            text,
        )
    }
}

/**
 * Line height is 1.25 times the size, e.g. 20sp gives 25sp. Trim.Both removes the extra leading
 * above the first line and below the last, and Center alignment splits the remaining space evenly
 * around each line.
 */
private fun TextStyle.asHeading(size: TextUnit, weight: FontWeight): TextStyle =
    copy(
        fontSize = size,
        fontWeight = weight,
        lineHeight = size * ChatMarkdownTokens.Text.HeadingLineHeightRatio,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both,
        ),
    )
