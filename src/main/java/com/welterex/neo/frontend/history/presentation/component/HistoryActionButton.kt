/*
 * Draws a compact clickable pill with an optional icon, an optional label, or both, and changes
 * its fill while the pointer hovers over it. One interaction source drives both the click handling
 * and the hover flag, and that flag picks the background through InteractionFill.buttonFill.
 * Whether a label is given decides the sizing: square without one, fixed height with side padding
 * with one.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults
import com.welterex.neo.ui.foundation.theme.InteractionFill

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
fun HistoryActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    leadingIcon: IconKey? = null,
) {
    // remember keeps the same source across recompositions, so the hover state it tracks is not
    // lost when the button recomposes.
    val interactionSource = remember { MutableInteractionSource() }
    // The same source is handed to clickable below, which emits the hover interactions read here,
    // so the fill follows the pointer without a separate hoverable modifier.
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Read once so the icon tint and the label color always match.
    val contentColor = LocalContentColor.current
    // Icon-only buttons are square; buttons with a label keep the height and get horizontal padding
    val buttonSizeModifier =
        if (text == null) {
            Modifier.size(HistoryScreenDefaults.MenuButtonSize)
        } else {
            Modifier
                .height(HistoryScreenDefaults.MenuButtonSize)
                .padding(
                    horizontal = HistoryScreenDefaults.MenuActionPaddingHorizontal,
                    vertical = 0.dp,
                )
        }

    // Clip, background and clickable come before the sizing modifier, so in the labelled case the
    // side padding sits inside the filled, clickable area; indication is null because the hover
    // fill is the only visual feedback.
    Row(
        modifier = modifier
            .clip(HistoryScreenDefaults.RowShape)
            .background(InteractionFill.buttonFill(isHovered), HistoryScreenDefaults.RowShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .then(buttonSizeModifier),
        horizontalArrangement = Arrangement.spacedBy(
            HistoryScreenDefaults.MenuItemIconSpacing,
            Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.let { icon ->
            Icon(
                key = icon,
                contentDescription = null,
                modifier = Modifier.size(HistoryScreenDefaults.MenuItemIconSize),
                tint = contentColor,
            )
        }
        text?.let { label ->
            BasicText(
                text = label,
                style = LocalTextStyle.current.copy(color = contentColor),
            )
        }
    }
}
