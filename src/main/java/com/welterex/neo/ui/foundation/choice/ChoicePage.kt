package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.AnnotatedString
import com.welterex.neo.ui.foundation.text.UiText

/** One page of a chooser: its question, the detail text, and an optional title and heading. */
@Immutable
data class ChoicePage(
    val question: ChoiceQuestion,
    val detail: AnnotatedString,
    val title: UiText? = null,
    val heading: UiText? = null,
)
