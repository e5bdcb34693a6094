/*
 * The footer row of a step: the back action as a button and, while that action is busy, a
 * progress bar beside it.
 */
package com.welterex.neo.ui.foundation.rail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.button.ActionButton
import com.welterex.neo.ui.foundation.text.asString
import org.jetbrains.jewel.ui.component.IndeterminateHorizontalProgressBar
import org.jetbrains.jewel.ui.component.Text

/**
 * While the action is busy the back button is disabled, even if back.enabled is true, and a
 * progress bar appears beside it.
 */
@Composable
fun StepFooter(back: StepAction, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = StepFooterDefaults.HorizontalPadding, vertical = StepFooterDefaults.VerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, enabled=true with busy=true gives a disabled button at half opacity with
        // the progress bar beside it.
        ActionButton(
            onClick = back.onClick,
            modifier = Modifier.testTag(StepFooterTestTags.BACK),
            enabled = back.enabled && !back.busy,
        ) {
            Text(back.label.asString())
        }
        // The bar has a fixed 48dp width after the 8dp gap, and leaves the row once busy turns
        // false.
        if (back.busy) IndeterminateHorizontalProgressBar(Modifier.width(48.dp).testTag(StepFooterTestTags.BUSY))
    }
}
