package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * 一条浮层的声明：目标、开合边、测试 tag、最大高度、标题栏与内容槽。
 */
class DeclaredOverlay<D : Any>(
    val destination: D,
    val edge: OpenEdge,
    val testTag: String,
    val maxHeight: Dp,
    val header: @Composable () -> Unit,
    val content: @Composable ColumnScope.() -> Unit,
)
