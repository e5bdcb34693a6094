/*
 * Draws a compact status pill. The text colour is chosen from the severity, and the same colour at
 * reduced alpha becomes the rounded background, so the tint always matches the label.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.theme.NeoShapes
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/**
 * Label text for the recommended badge.
 */
public const val RECOMMENDED_LABEL: String = "Recommended"

/**
 * A small pill label. The fill uses the foreground color at low alpha.
 *
 * @param text The label to show.
 * @param severity The status whose color tints the pill; [Severity.Neutral] uses the theme's info text color.
 * @param modifier Modifier applied to the pill container.
 */
@Composable
public fun Badge(text: String, severity: Severity, modifier: Modifier = Modifier) {
    // Neutral takes the colour from the current Jewel theme, while every other severity goes
    // through NeoColors.
    val foreground = if (severity == Severity.Neutral) {
        JewelTheme.globalColors.text.info
    } else {
        NeoColors.of(severity)
    }
    // This value is an alpha, not a colour: Neutral gets the fainter 0.08 because its info text
    // colour is already subdued.
    val background = if (severity == Severity.Neutral) 0.08f else 0.14f

    // The 18dp minimum height keeps every pill the same size when 11sp text would be shorter. The
    // padding is horizontal only, so the text sits vertically centred by contentAlignment.
    Box(
        modifier
            .heightIn(min = 18.dp)
            .background(foreground.copy(alpha = background), NeoShapes.pill)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = foreground,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
