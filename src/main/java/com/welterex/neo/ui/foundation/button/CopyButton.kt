/*
 * Renders an icon-only copy button that runs the caller's copy action and then briefly swaps its
 * icon and accessible label to a checkmark confirmation. A click calls onCopy and bumps a counter.
 * The counter keys an effect that sets the copied flag, waits, and clears it. The trailing slot
 * renders after the icon inside the same button.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InlineIconButton
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import kotlin.time.Duration.Companion.milliseconds

/**
 * Sets how long the checkmark stays visible after the most recent click.
 */
private val CopiedFeedback = 1_200.milliseconds

/**
 * Icon-only copy button with a one-shot copied confirmation and a compact touch target.
 */
@Composable
fun CopyButton(
    onCopy: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // Count copies instead of toggling a boolean: repeated copies reliably restart the one-shot confirmation.
    var copies by remember { mutableIntStateOf(0) }
    var copied by remember { mutableStateOf(false) }
    // A new count cancels the running effect, so an earlier wait never clears the flag early;
    // clicks at 0 ms and 1000 ms keep the check until 2200 ms.
    LaunchedEffect(copies) {
        // Skips the first composition, so the checkmark appears only after a real click.
        if (copies == 0) return@LaunchedEffect
        copied = true
        delay(CopiedFeedback)
        copied = false
    }
    ActionButton(
        onClick = {
            onCopy()
            copies++
        },
        modifier = modifier.heightIn(min = InlineIconButton.size).widthIn(min = InlineIconButton.size),
    ) {
        Box(Modifier.size(InlineIconButton.size), contentAlignment = Alignment.Center) {
            Icon(
                if (copied) AllIconsKeys.General.GreenCheckmark else AllIconsKeys.General.Copy,
                contentDescription = if (copied) stringResource("foundation.copy.copied") else contentDescription,
                modifier = Modifier.size(InlineIconButton.iconSize),
                tint = LocalContentColor.current.copy(alpha = 0.55f),
            )
        }
        trailing()
    }
}
