package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Immutable
import com.welterex.neo.ui.foundation.text.UiText
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * One selectable option. [label] is the primary line; [text] is supporting detail; [icon] is
 * optional.
 */
@Immutable
data class ChoiceOption(val id: String, val label: UiText, val text: UiText, val icon: IconKey?)
