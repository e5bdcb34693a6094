/*
 * Spacing and row-limit constants for the background tasks tab, with extra values sizing its
 * workflow section.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** BackgroundTasksTab 样式常量。 */
internal object BackgroundTasksTabDefaults {

    /** 每行纵向内边距。 */
    val RowVerticalPadding: Dp = 4.dp

    /** 最多可见行数。 */
    const val MaxVisibleRows: Int = 4

    /** 标题与状态标签的间距。 */
    val TitleToStatus: Dp = 8.dp

    /**
     * The workflow values give the gaps between sections and rows, the stage indent and the
     * content top padding.
     */
    val WorkflowSectionSpacing: Dp = 12.dp
    val WorkflowRowSpacing: Dp = 4.dp
    val WorkflowStageIndent: Dp = 16.dp
    val WorkflowSectionContentTopPadding: Dp = 8.dp
}
