package com.welterex.neo.ui.foundation.rail

import com.welterex.neo.ui.foundation.text.UiText

/** One reusable workflow text step. */
data class RailStep(
    val id: String,
    val title: UiText,
    val subtitle: UiText?,
    val progress: RailStepProgress,
    val current: Boolean,
    val clickable: Boolean,
)
