/*
 * Draws a pill-shaped submit button for the choice UI: a text label followed by a right-arrow
 * icon, colored from the default Jewel button style. One interaction source feeds hover state into
 * both the palette lookup and a second fill layer, so all visuals stay in step. The caller's
 * focused flag lights that fill layer too, but only while enabled. When disabled, clicks are
 * ignored.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role

import com.welterex.neo.ui.foundation.button.paletteFor
import com.welterex.neo.ui.foundation.theme.InteractionFill

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

@Composable
internal fun ChoiceSubmitButton(
    label: String,
    enabled: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
) {
    // Passed to clickable below so its hover events reach collectIsHoveredAsState. Remembered so
    // hover tracking is not reset on recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Background, border and content colors all follow enabled and hovered, so label and icon
    // change together with the pill.
    val palette = JewelTheme.defaultButtonStyle.colors.paletteFor(
        enabled = enabled,
        hovered = hovered,
    )

    // Layers are stacked in order: palette background, then the interaction fill on top, then the
    // border. For example, enabled with focused true and hovered false still shows the fill, while
    // disabled never does. Indication is null, so that fill is the only feedback. Padding sits
    // inside clickable, so the padded area also takes clicks.
    Row(
        modifier = Modifier
            .height(ChoiceDefaults.StepButtonSize)
            .clip(CircleShape)
            .background(
                brush = palette.background,
                shape = CircleShape,
            )
            .background(
                color = InteractionFill.buttonFill(
                    hovered = enabled && (hovered || focused),
                ),
                shape = CircleShape,
            )
            .border(
                width = ChoiceDefaults.stepButtonBorderThickness,
                brush = palette.border,
                shape = CircleShape,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(
                start = ChoiceDefaults.submitButtonStartPadding,
                end = ChoiceDefaults.SubmitButtonEndPadding,
            )
            .testTag("choice-tab-submit"),
        horizontalArrangement = Arrangement.spacedBy(ChoiceDefaults.headerContentSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            text = label,
            style = LocalTextStyle.current.copy(color = palette.content),
        )
        // With a null content description, accessibility services announce only the label text.
        Icon(
            key = AllIconsKeys.General.ArrowRight,
            contentDescription = null,
            modifier = Modifier.size(ChoiceDefaults.iconSize),
            colorFilter = ColorFilter.tint(palette.content),
        )
    }
}
