package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.UiText

/** 一条能力开关行的状态文案：正文 [text] + 该态语义色 [severity] + [working] 表示是否仍在进行中。 */
data class NativeConfigRowLabel(
    val text: UiText,
    val severity: Severity,
    val working: Boolean = false,
)
