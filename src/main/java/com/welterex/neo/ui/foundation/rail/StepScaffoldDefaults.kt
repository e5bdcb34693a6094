package com.welterex.neo.ui.foundation.rail

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/** StepScaffold 默认样式。 */
object StepScaffoldDefaults {
    /** 默认内容区 padding（起始、上、结束、下）。 */
    val contentPadding: PaddingValues = PaddingValues(16.dp, 16.dp, 16.dp, 20.dp)
}
