package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Immutable
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * One question of a [ChoicePanel] deck. A non-null [freeText] adds a free-text answer path.
 */
@Immutable
data class ChoiceQuestion(
    val id: String,
    val headline: UiText,
    val icon: IconKey,
    val options: ImmutableList<ChoiceOption>,
    val selection: ChoiceSelection = ChoiceSelection.Single,
    val freeText: ChoiceFreeText? = null,
)
