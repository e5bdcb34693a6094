/*
 * Shows a diff's added and removed line counts as a "+N" label and a "−N" label, colored with the
 * shared added and removed diff colors. The labels come either as a Compose row of two text items
 * or as styled spans added to an AnnotatedString builder. Both paths build their text with the
 * same two private label helpers, so they always show the same wording.
 */
package com.welterex.neo.frontend.chat.presentation.component.diff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit

import com.welterex.neo.frontend.chat.presentation.theme.ChangesTabDefaults

import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/** Git-style `+N −N` line-count indicators colored with the shared diff line colors. */
@Composable
fun DiffLineTotals(
    addedLines: Int,
    removedLines: Int,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
) {
    // The two labels sit side by side, separated by ChangesTabDefaults.countGap and centered
    // vertically.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ChangesTabDefaults.CountGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // style.copy replaces only the color, so the caller's font settings stay. softWrap false
        // with maxLines 1 keeps each count on a single line.
        BasicText(
            addedLabel(addedLines),
            style = style.copy(color = ChangesTabDefaults.AddedForeground),
            softWrap = false,
            maxLines = 1,
        )
        BasicText(
            removedLabel(removedLines),
            style = style.copy(color = ChangesTabDefaults.RemovedForeground),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Appends the annotated `+N −N` line-total spans. */
fun AnnotatedString.Builder.appendDiffLineTotals(addedLines: Int, removedLines: Int, fontSize: TextUnit) {
    // Each span sets both color and fontSize, because the builder's surrounding text may use
    // another size.
    withStyle(SpanStyle(color = ChangesTabDefaults.AddedForeground, fontSize = fontSize)) {
        append(addedLabel(addedLines))
    }
    // Spans have no row gap, so a plain unstyled space separates the two counts.
    append(" ")
    withStyle(SpanStyle(color = ChangesTabDefaults.RemovedForeground, fontSize = fontSize)) {
        append(removedLabel(removedLines))
    }
}

/**
 * For example, 12 becomes "+12".
 */
private fun addedLabel(lines: Int) =  "+$lines"

/**
 * Uses the Unicode minus sign (U+2212) rather than a hyphen, so 4 becomes "−4".
 */
private fun removedLabel(lines: Int) = "\u2212$lines"
