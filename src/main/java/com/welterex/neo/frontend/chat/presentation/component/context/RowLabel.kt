/*
 * Renders the one-line text label of a context row in a colour taken from its severity. When the
 * row is working, the label is drawn as a shimmer instead of plain text. Both paths share the
 * colour, the ellipsis and the single-line limit.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.theme.NeoColors
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Text

/**
 * Single-line row label drawn in the row's severity colour, muted for [Severity.Neutral].
 * While [working] it renders as a shimmer over that same colour, using the ambient
 * [LocalTextStyle] at the row font size; otherwise it is a plain Jewel [Text].
 */
@Composable
fun RowLabel(
    text: String,
    severity: Severity,
    modifier: Modifier = Modifier,
    working: Boolean = false
) {
    // The colour is worked out once and used by both branches, so turning working on or off
    // changes only how the text is drawn, never its colour.
    val color = severity.labelColor()
    if (working) {
        // ShimmerText receives the font size through a copied text style. Jewel Text below takes
        // the same size as a direct argument.
        ShimmerText(
            text,
            modifier,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = LocalTextStyle.current.copy(fontSize = AgentContextDefaults.RowFontSize)
        )
    } else {
        Text(
            text,
            modifier,
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            fontSize = AgentContextDefaults.RowFontSize
        )
    }
}

/** The label colour for [this] severity: muted when neutral, otherwise the severity's text colour. */
@Composable
private fun Severity.labelColor(): Color = if (this == Severity.Neutral) mutedColor() else NeoColors.textColorOf(this)
