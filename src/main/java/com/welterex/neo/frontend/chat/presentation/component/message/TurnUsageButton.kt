/*
 * Renders an icon button with a tooltip whose clicks flip a local open flag. While the flag is
 * set, a usage popup for the given state shows in the same box, anchored top-start. The popup
 * clears the flag through its dismiss callback.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welterex.neo.frontend.chat.presentation.state.TurnUsageUiState
import com.welterex.neo.ui.foundation.button.ActionButton
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InlineIconButton
import com.welterex.neo.ui.foundation.tooltip.WithTooltip

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/**
 * The tooltip text and the icon's content description both pass this key to stringResource, so they share
 * one source.
 */
private const val TURN_USAGE = "usage.button"

// Anchor class used to resolve the icon resource path.
private object TurnUsageIcons

/**
 * Internal, so other code in this module can reuse the same icon key.
 */
internal val TurnUsageIconKey: IconKey = PathIconKey("icons/turnusage/usage.svg", TurnUsageIcons::class.java)

/** Button that toggles a popup with the turn's usage details. */
@Composable
fun TurnUsageButton(usage: TurnUsageUiState, modifier: Modifier = Modifier) {
    // The flag starts closed. It is remembered, not saved, so it survives recomposition but not
    // recreation of the composition.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The tooltip wraps only the button, so hovering the open popup does not trigger it.
        WithTooltip(tooltip = { Text(stringResource(TURN_USAGE)) }) {
            ActionButton(
                onClick = { open = !open },
                modifier = Modifier.size(InlineIconButton.size).testTag(TurnUsageTestTags.BUTTON),
            ) {
                Icon(TurnUsageIconKey, contentDescription = stringResource(TURN_USAGE), modifier = Modifier.size(InlineIconButton.iconSize))
            }
        }
        // When the flag turns false, the popup leaves composition.
        if (open) {
            // The lambda is remembered inside the branch. The popup gets the same onDismiss
            // instance across recompositions, and the lambda is discarded when the popup closes.
            val dismiss = remember { { open = false } }
            TurnUsagePopup(usage = usage, onDismiss = dismiss)
        }
    }
}
