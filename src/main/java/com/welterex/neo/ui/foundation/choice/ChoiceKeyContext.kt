package com.welterex.neo.ui.foundation.choice

// State of a choice question that a key press is interpreted against.
internal class ChoiceKeyContext(
    val rows: ChoiceRows,
    val focusedRow: Int,
    val position: Int,
    val pageCount: Int,
    val multiSelect: Boolean,
    val inText: Boolean,
)
