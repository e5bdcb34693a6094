/*
 * A panel that slides down from the top edge of its box while open: a header, then the content,
 * capped at a maximum height, framed as a disclosure panel open at its top edge.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

@Composable
fun TopDisclosurePanel(
    open: Boolean,
    testTag: String,
    modifier: Modifier = Modifier,
    maxHeight: Dp = TopDisclosurePanelDefaults.MaxHeight,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    SlidingVisibility(visible = open, openEdge = OpenEdge.Top, modifier = modifier.fillMaxWidth()) {
        DisclosurePanel(openEdge = OpenEdge.Top, modifier = Modifier.fillMaxWidth().testTag(testTag)) {
            Column(Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
                header()
                content()
            }
        }
    }
}
