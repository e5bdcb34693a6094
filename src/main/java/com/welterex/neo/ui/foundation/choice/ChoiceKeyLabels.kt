package com.welterex.neo.ui.foundation.choice

import com.welterex.neo.ui.foundation.text.UiText

/** Localized labels for the keys the keyboard hint describes. */
data class ChoiceKeyLabels(
  val navigate: UiText,
  val select: UiText,
  val toggle: UiText,
  val switchQuestions: UiText,
  val skip: UiText,
  val confirm: UiText,
  val leaveField: UiText,
)
