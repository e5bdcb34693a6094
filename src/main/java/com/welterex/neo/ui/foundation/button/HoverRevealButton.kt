/*
 * Shows a compact button whose text label appears beside its icon only while the pointer is over
 * it. One remembered MutableInteractionSource is fed by both the hoverable and clickable
 * modifiers. The hovered and pressed flags it publishes drive two things: the background fill
 * picked by InteractionFill and the visibility of the animated label. The label sits before the
 * fixed-size icon box in a start-aligned Row, so revealing it widens the button while the icon
 * keeps its size.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionPace
import com.welterex.neo.ui.foundation.motion.MotionTransitions
import com.welterex.neo.ui.foundation.theme.InteractionFill
import com.welterex.neo.ui.foundation.theme.NeoShapes

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/**
 * Pill-shaped icon button. The label is revealed with [MotionTransitions]
 * while the button is hovered and hidden again when the pointer leaves.
 */
@Composable
fun HoverRevealButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    labelColor: Color = JewelTheme.globalColors.text.info,
    icon: @Composable () -> Unit,
) {
    // Remembered so it survives recomposition; this same instance must go to both hoverable and
    // clickable below, or the hovered and pressed flags read here would miss those interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = NeoShapes.pill
    // Recomputed whenever hover or press changes; this fill is the only press feedback because the
    // click indication is set to null below.
    val background = InteractionFill.buttonFill(hovered, pressed)

    // Clip comes before background so the fill follows the pill shape, and padding comes last so
    // the fill and the hover and click areas include it; the content description always carries
    // the label, even while the text is hidden.
    Row(
        modifier =
            modifier
                .height(HoverRevealButtonDefaults.height)
                .clip(shape)
                .background(background)
                .hoverable(interactionSource = interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ).semantics { contentDescription = label }
                .padding(horizontal = HoverRevealButtonDefaults.horizontalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Driven by the hover flag alone, so pressing does not by itself reveal the label.
        AnimatedVisibility(
            visible = hovered,
            enter =
                MotionTransitions.expand(
                    from = MotionEdge.End,
                    pace = MotionPace.Natural,
                    false,
                ),
            exit =
                MotionTransitions.collapse(
                    towards = MotionEdge.End,
                    pace = MotionPace.Natural,
                    false,
                ),
        ) {
            Text(
                text = label,
                modifier =
                    Modifier.padding(
                        start = HoverRevealButtonDefaults.labelStartPadding,
                        end = HoverRevealButtonDefaults.labelEndPadding,
                    ),
                color = labelColor,
            )
        }
        // The fixed size keeps the icon slot constant, so only the label changes the button's
        // width.
        Box(
            modifier = Modifier.size(HoverRevealButtonDefaults.iconSize),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
    }
}
