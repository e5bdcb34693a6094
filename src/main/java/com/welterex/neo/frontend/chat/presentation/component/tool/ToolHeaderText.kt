/*
 * Shared sizes and text styles of tool headers: the icon size and line height of one header line,
 * the muted colour of secondary text, and the secondary text style that counts and details use.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.welterex.neo.ui.foundation.card.ActivityCardDefaults
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

internal val TOOL_HEADER_ICON_SIZE = ActivityCardDefaults.headerIconSize

internal val TOOL_HEADER_LINE_HEIGHT = ActivityCardDefaults.headerLineHeight

private val TOOL_HEADER_LINE_HEIGHT_SP = 20.sp

/** Colour of secondary text in tool rows (counts, details, durations). */
val mutedContentColor: Color
    @Composable get() = JewelTheme.globalColors.text.info

/** The ambient text style in the muted colour. */
internal val toolSecondaryTextStyle: TextStyle
    @Composable get() = LocalTextStyle.current.copy(color = mutedContentColor, fontSize = ActivityCardDefaults.headerSecondaryTextSize)

/** Centres the text on one tool header line so it aligns with the header's icons. */
internal fun TextStyle.onHeaderLine(): TextStyle = copy(lineHeight = TOOL_HEADER_LINE_HEIGHT_SP)
