/*
 * Draws a clickable mention chip whose background shows whether it is selected or hovered. One
 * remembered interaction source feeds both the hover tracking and the click handling, so the hover
 * state read here comes from the same pointer events that trigger onClick. The label is shown
 * through StartEllipsisText with the caller's style.
 */
package com.welterex.neo.ui.foundation.chip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.text.StartEllipsisText

/**
 * Chip text uses start ellipsis truncation.
 */
@Composable
fun MentionChip(
    label: String,
    textStyle: TextStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    // Remembered so the same source lives across recompositions; a fresh one each time would drop
    // the hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Branch order sets priority: a selected chip that is hovered still gets selectedBackground.
    val background = when {
        selected -> MentionChipDefaults.selectedBackground
        hovered -> MentionChipDefaults.hoverBackground
        else -> MentionChipDefaults.background
    }

    // Modifier order matters: the first padding lies outside the clip and background, so it acts
    // as spacing around the chip. The last padding lies inside the background. overrideDescendants
    // keeps the default cursor over the text too. With indication null there is no ripple, so the
    // background colour is the only feedback.
    Row(
        modifier = modifier
            .padding(horizontal = MentionChipDefaults.outerSpacing, vertical = 0.dp)
            .clip(RoundedCornerShape(MentionChipDefaults.cornerRadius))
            .background(background)
            .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true)
            .hoverable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = MentionChipDefaults.horizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Start ellipsis drops text from the front, so the end of a long label stays visible.
        StartEllipsisText(text = label, style = textStyle)
    }
}
