/*
 * Holds a skip action's label and the callback run when it is clicked.
 */
package com.welterex.neo.ui.foundation.choice

import com.welterex.neo.ui.foundation.text.UiText

class ChoiceSkip(
    val label: UiText,
    val onClick: () -> Unit,
)
