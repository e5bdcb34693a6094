/*
 * Renders the raw debug card for the tool held by any ToolDetailsScope.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.runtime.Composable

/**
 * Shows the full debug card for the scope's tool.
 */
@Composable
fun ToolDetailsScope.RawToolDetails() {
    ToolDebugCard(tool = tool)
}
