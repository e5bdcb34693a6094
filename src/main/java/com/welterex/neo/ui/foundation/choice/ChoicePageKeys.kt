package com.welterex.neo.ui.foundation.choice

import androidx.compose.ui.focus.FocusRequester

/** Keyboard wiring for a [ChoicePage]: the focused row, the rows, and the free-text focus hooks. */
internal class ChoicePageKeys(
    val focusedRow: Int,
    val rows: ChoiceRows,
    val freeTextFocus: FocusRequester,
    val onFreeTextFocus: (Boolean) -> Unit,
)
