package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Immutable
import com.welterex.neo.ui.foundation.text.UiText

/** Per-question free-text entry: a label and an optional placeholder. */
@Immutable
data class ChoiceFreeText(
    val label: UiText,
    val placeholder: UiText?,
)
