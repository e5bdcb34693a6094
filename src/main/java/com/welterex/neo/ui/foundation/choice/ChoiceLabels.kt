package com.welterex.neo.ui.foundation.choice

import com.welterex.neo.ui.foundation.text.UiText

/** Localized labels for the option picker's interactive chrome. */
data class ChoiceLabels(
  val showMore: UiText,
  val showLess: UiText,
  val jumpToOptions: UiText,
  val keys: ChoiceKeyLabels? = null,
)
