/*
 * Pairs a link label with an action of generic type A.
 */
package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

data class StepLink<out A>(
    val label: UiText,
    val action: A,
)
