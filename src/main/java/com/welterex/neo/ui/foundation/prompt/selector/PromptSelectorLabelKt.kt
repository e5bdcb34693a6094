/*
 * Draws a row label that shrinks within its Row. It resolves a text style once and passes the text
 * to PromptPillCrossfade, whose content lambda draws each shown string with start ellipsis.
 */
@file:JvmName("PromptSelectorLabelKt")

package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle

import com.welterex.neo.ui.foundation.prompt.PromptPillCrossfade
import com.welterex.neo.ui.foundation.text.StartEllipsisText

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Start-ellipsized row label (keeps the distinguishing name tail visible).
 *
 * An unspecified [color] falls back to the local text style's color, then to the local
 * content color.
 */
@Composable
internal fun RowScope.PromptSelectorLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    val base = LocalTextStyle.current
    // Merging keeps every other ambient style attribute; only the resolved color is replaced.
    val style = base.merge(
        TextStyle(
            color = color.takeOrElse { base.color.takeOrElse { LocalContentColor.current } },
        ),
    )

    // weight(1f, fill = false) lets the label shrink when siblings need room, but it is never
    // stretched wider than its text.
    PromptPillCrossfade(
        target = text,
        modifier = modifier.weight(1f, fill = false),
    ) { shownText ->
        StartEllipsisText(text = shownText, style = style)
    }
}
