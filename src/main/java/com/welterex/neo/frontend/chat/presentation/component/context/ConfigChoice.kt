/*
 * Provides two small building blocks for the context panel: a generic single-choice tab row and a
 * thin horizontal divider. ConfigChoice passes its options, selection and select callback
 * unchanged to DividedTabs and only decides how each tab is tagged and drawn. SectionDivider draws
 * its line from the panel's default sizes and the theme border color.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.ui.foundation.tabs.DividedTabs
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString

import kotlinx.collections.immutable.ImmutableList

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Text

/**
 * A null selected value is passed straight through; label and testTag are called once per option.
 */
@Composable
internal fun <T : Any> ConfigChoice(
    options: ImmutableList<T>,
    selected: T?,
    label: (T) -> UiText,
    testTag: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // The divider color is the current content color at 30% alpha, so it follows the surrounding
    // text color. Each label is one line at the row font size.
    DividedTabs(
        tabs = options,
        selected = selected,
        onSelect = onSelect,
        dividerColor = LocalContentColor.current.copy(alpha = 0.30f),
        testTag = testTag,
    ) { option ->
        Text(
            text = label(option).asString(),
            fontSize = AgentContextDefaults.RowFontSize,
            maxLines = 1,
        )
    }
}

@Composable
internal fun SectionDivider(modifier: Modifier = Modifier) {
    // A Spacer with a fixed height and a background forms the line. Padding comes before
    // background, so the horizontal inset at each end stays unpainted.
    Spacer(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = AgentContextDefaults.HeaderDividerInset,
                vertical = 0.dp,
            )
            .height(AgentContextDefaults.HeaderDividerThickness)
            .background(JewelTheme.globalColors.borders.normal.copy(alpha = 0.50f)),
    )
}
