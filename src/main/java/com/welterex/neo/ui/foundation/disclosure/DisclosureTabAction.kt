/*
 * Renders an action as a clickable row with an icon, an optional text label and an optional
 * trailing slot. Sizes, paddings and the clip shape all come from DisclosureTabDefaults. Hover is
 * read from the same interaction source passed to clickable, so the fill reacts to the pointer
 * without any ripple.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import com.welterex.neo.ui.foundation.theme.InteractionFill

@Composable
fun DisclosureTabAction(
    text: String,
    iconKey: IconKey,
    showText: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trailing: @Composable (() -> Unit)? = null,
) {
    // Remembered so the hover flow survives recomposition; passing it to clickable below is what
    // lets hover be observed.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val corner = DisclosureTabDefaults.actionShape

    // Modifier order matters: clip precedes background so the fill takes the action shape, and
    // padding follows clickable so the padded area also takes clicks. The disabled alpha layer
    // wraps only the content, leaving the fill unfaded. Hover tints the fill only while enabled.
    Row(
        modifier = modifier
            .clip(corner)
            .background(InteractionFill.buttonFill(hovered = hovered && enabled))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .alpha(if (enabled) 1f else 0.62f)
            .padding(
                horizontal = DisclosureTabDefaults.actionHorizontalPadding,
                vertical = DisclosureTabDefaults.actionVerticalPadding,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the label is hidden, the icon carries the text as its accessible description; when
        // the label is shown, null avoids announcing it twice.
        Icon(
            key = iconKey,
            contentDescription = if (showText) null else text,
            modifier = Modifier.size(DisclosureTabDefaults.actionIconSize),
        )
        if (showText) {
            Spacer(Modifier.width(DisclosureTabDefaults.actionIconSpacing))
            BasicText(
                text = text,
                style = LocalTextStyle.current,
            )
        }
        // Trailing content reuses the icon spacing as its gap.
        if (trailing != null) {
            Spacer(Modifier.width(DisclosureTabDefaults.actionIconSpacing))
            trailing()
        }
    }
}
