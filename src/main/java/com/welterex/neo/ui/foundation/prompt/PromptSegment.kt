package com.welterex.neo.ui.foundation.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * 提示词工具栏分组里的一个功能选择器。
 */
class PromptSegment(
    val key: String,
    val readiness: PromptSegmentReadiness,
    val collapsedMaxWidth: Dp,
    val trailing: @Composable RowScope.() -> Unit = {},
    val content: @Composable (PromptSelectorSegmentState) -> Unit,
)
