package com.welterex.neo.ui.foundation.rail

import com.welterex.neo.ui.foundation.text.UiText

/** 一个步骤动作：文本、点击回调，以及可用与忙碌状态。 */
data class StepAction(
    val label: UiText,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val busy: Boolean = false,
)
