package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.animation.core.MutableTransitionState

/**
 * Accordion 中一个 tab 槽位的布局信息。
 *
 * - [stackedBelowTab]：是否叠在 tab 栏下方。
 * - [expansion]：展开过渡状态，可为空。
 */
class AccordionSlot(
    val stackedBelowTab: Boolean,
    val expansion: MutableTransitionState<Boolean>?,
)
