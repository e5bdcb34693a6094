package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** ChatEditorTab 专用样式常量。 */
internal object ChatEditorTabDefaults {

    /** 聊天标签页内容的最大宽度。 */
    val MaxContentWidth: Dp = 900.dp
}
