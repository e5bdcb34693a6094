/*
 * Draws a full-width clickable row with a plus icon and a localized label that invokes the
 * caller's callback, reusing the selectable-card shape, padding and spacing. One interaction
 * source feeds both the hover state, which picks the background fill, and the click handler. The
 * default click indication is switched off, so the hover fill is the only visual feedback.
 */
package com.welterex.neo.frontend.agent.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.card.SelectableCardDefaults
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InteractionFill

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Fixed glyph size for the add icon, set apart from the card defaults.
 */
private val IconSize = 16.dp

/** Test tag the composable stamps on its root so UI tests can pick it out of
 *  the host composition tree. */
const val ADD_AGENT_MANUALLY_TEST_TAG = "agentAddManually"

/**
 * "Add agent manually" pseudo-row that calls [onClick].
 *
 * Renders with the same rounded-background + hover treatment as a selectable
 * card so it reads as a clickable row. No check-icon column - this row never
 * selects.
 */
@Composable
fun AddAgentManuallyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps the same interaction source across recompositions; creating a new one each
    // time would lose the hover state.
    val interactionSource = remember { MutableInteractionSource() }
    // Recomposes the row when the pointer enters or leaves, which changes the fill that
    // InteractionFill.rowFill returns.
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Tint icon and text with the semantic 'info' color. The hover/rest
    // backgrounds draw from the interaction-fill tokens and the selectable
    // card shape.
    val tint = JewelTheme.globalColors.text.info
    // Modifier order matters here: the caller's modifier comes first, and background and clickable
    // precede padding, so both the fill and the click area cover the padded region.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag(ADD_AGENT_MANUALLY_TEST_TAG)
            .background(
                InteractionFill.rowFill(hovered = isHovered),
                SelectableCardDefaults.shape,
            )
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(
                horizontal = SelectableCardDefaults.horizontalPadding,
                vertical = SelectableCardDefaults.verticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(SelectableCardDefaults.spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so accessibility services read only the text beside the
        // icon.
        Icon(
            key = AllIconsKeys.General.Add,
            contentDescription = null,
            modifier = Modifier.size(IconSize),
            tint = tint,
        )
        // The label is looked up by resource key and uses the same info tint as the icon.
        Text(
            text = stringResource("agents.addManually"),
            color = tint,
        )
    }
}
