/*
 * Supplies one shared RowScope content lambda that emits nothing, so callers can reuse a single
 * instance.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Shared empty row content. */
object ComposableSingletonsPromptSegmentChainKt {
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
}
