/*
 * Draws a panel-header refresh control in one of two shapes. While checking, only the label shows,
 * as single-line shimmer text carrying checkingTestTag and with no click handling. Otherwise
 * HoverRevealButton is composed with onClick and a refresh icon, and failed switches both its
 * foreground and the icon tint to the error colour.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.theme.NeoColors

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

private val IconSize = 13.dp

/**
 * Panel-header refresh control. Three render cases: while checking shows the label as shimmer
 * text; on failure uses the error colour; otherwise neutral.
 */
@Composable
fun PanelRefreshButton(
    label: String,
    checking: Boolean,
    failed: Boolean,
    onClick: () -> Unit,
    checkingTestTag: String,
    modifier: Modifier = Modifier,
) {
    val colors = JewelTheme.globalColors
    // checking wins over failed: with both true, the shimmer shows and no error colour appears.
    if (checking) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            ShimmerText(
                text = label,
                modifier = Modifier.testTag(checkingTestTag),
                color = colors.text.info,
                maxLines = 1,
            )
        }
        // Returning here keeps HoverRevealButton out of composition, so onClick cannot fire while
        // checking.
        return
    }
    HoverRevealButton(
        label = label,
        onClick = onClick,
        modifier = modifier,
        labelColor = NeoColors.textColorOf(severity = if (failed) Severity.Error else Severity.Neutral),
    ) {
        // Color.Unspecified when not failed leaves the icon untinted.
        Icon(
            key = AllIconsKeys.Actions.Refresh,
            contentDescription = null,
            modifier = Modifier.size(IconSize),
            tint = if (failed) NeoColors.textColorOf(severity = Severity.Error) else Color.Unspecified,
        )
    }
}
