/*
 * Fixed dp sizes for the new-worktree panel: row spacing, section padding, focus outline inset and
 * label width.
 */
package com.welterex.neo.frontend.worktree.presentation.theme

import androidx.compose.ui.unit.dp

object NewWorktreePanelDefaults {
    val RowSpacing = 6.dp
    val SectionVerticalPadding = 8.dp
    val FocusOutlineInset = 3.dp
    val LabelWidth = 72.dp
}
