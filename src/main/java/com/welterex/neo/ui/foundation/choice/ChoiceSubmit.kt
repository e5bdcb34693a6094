/*
 * Holds a submit action's label, whether it is enabled, and its click callback.
 */
package com.welterex.neo.ui.foundation.choice

import com.welterex.neo.ui.foundation.text.UiText

class ChoiceSubmit(
    val label: UiText,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
