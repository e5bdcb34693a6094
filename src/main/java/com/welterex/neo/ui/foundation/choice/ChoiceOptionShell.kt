/*
 * Renders one chooser option row whose look follows three states: pointer hover, chosen, and
 * keyboard focus. Only hover is tracked here, through one interaction source shared with the click
 * handler; chosen and focused come from the caller, and a click only calls onClick, so the row
 * keeps no selection of its own. The modifier chain builds the row in order: clip, click, fill,
 * border, semantics, size, padding and tag. The row then lays out the optional leading slot and
 * the content, centred vertically.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import com.welterex.neo.ui.foundation.theme.InteractionFill
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

/**
 * The bordered, hover-filled row frame shared by every chooser option. [leading] is
 * an optional prefix drawn before [content], followed by a spacer; [testTag] is
 * applied to the whole row.
 */
@Composable
internal fun ChoiceOptionShell(
    chosen: Boolean,
    onClick: () -> Unit,
    testTag: String,
    leading: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    focused: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // remember keeps the same source across recompositions, so the hover state read below stays
    // tied to the clickable that emits into it.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val colors = JewelTheme.globalColors
    val shape = ChoiceDefaults.optionButtonShape
    // The caller's modifier comes first, so it wraps the outside of the row. Clipping before
    // clickable and background keeps both the click area and the fill inside the rounded shape.
    val bordered =
        modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(
                // ignore click effect
                interactionSource = source,
                indication = null,
                onClick = onClick,
            )
            // Hovered, chosen and focused rows all get the interaction fill.
            .background(InteractionFill.buttonFill(hovered || chosen || focused))
    val borderThickness = ChoiceDefaults.optionButtonBorderThickness

    // Focus outranks the selection; otherwise the row keeps the normal border.
    val border =
        when {
            focused -> SolidColor(colors.outlines.focused)
            // This brush is used as it is, while the other two colours are wrapped in SolidColor
            // so that all three branches give a Brush.
            chosen -> JewelTheme.defaultButtonStyle.colors.background
            else -> SolidColor(colors.borders.normal)
        }
    // The border is added after the background, so it draws over the fill. Padding comes last, so
    // it sits inside both the border and the minimum height.
    val surface =
        bordered
            .border(borderThickness, border, shape)
            .semantics(mergeDescendants = false) { selected = chosen }
            .heightIn(min = ChoiceDefaults.optionRowMinHeight)
            .padding(
                horizontal = ChoiceDefaults.rowHorizontalPadding,
                vertical = ChoiceDefaults.optionRowVerticalPadding,
            )
            .testTag(testTag)

    Row(
        surface,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When leading is null, no spacer is added and the content starts at the row's edge.
        leading?.let {
            it()
            Spacer(Modifier.width(ChoiceDefaults.headerContentSpacing))
        }
        content()
    }
}
