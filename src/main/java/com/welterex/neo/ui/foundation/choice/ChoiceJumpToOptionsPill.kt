/*
 * Renders a clickable pill showing a down-arrow icon beside a caller-supplied label, and passes
 * clicks to onClick. The pill is filled with the panel background and outlined with the normal
 * border colour, both in the prompt pill shape. It carries a test tag so UI tests can locate it.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.pill.Pill
import com.welterex.neo.ui.foundation.prompt.PromptPillDefaults
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Pill with a down arrow that jumps to the choice options.
@Composable
internal fun ChoiceJumpToOptionsPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = JewelTheme.globalColors
    // The background comes before the border in the chain, so the border draws over the fill. Both
    // use the same shape so their edges line up.
    Pill(
        onClick = onClick,
        modifier = modifier
            .background(colors.panelBackground, PromptPillDefaults.shape)
            .border(ChoiceDefaults.optionButtonBorderThickness, colors.borders.normal, PromptPillDefaults.shape)
            .testTag("choice-tab-jump-to-options"),
    ) {
        // The content description is null, so only the label text beside the icon describes the
        // pill.
        Icon(
            AllIconsKeys.General.ArrowDown,
            contentDescription = null,
            modifier = Modifier.size(ChoiceDefaults.iconSize),
            colorFilter = ColorFilter.tint(mutedContentColor),
        )
        // The label uses the ambient text style, so it matches the surrounding text.
        BasicText(label, style = LocalTextStyle.current)
    }
}
