/*
 * Keeps a single shared empty row-content lambda, so each use reuses one instance instead of
 * allocating another.
 */
package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsPromptSelectorRowKt {
    // Empty row content shared by PromptSelectorRow.
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
}
