/*
 * Sets how choices are picked; each variant holds no data and is one shared instance.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Immutable

@Immutable
sealed interface ChoiceSelection {

    data object Single : ChoiceSelection

    data object Multiple : ChoiceSelection

    data object Immediate : ChoiceSelection
}
