/*
 * Builds the picker's one-line keyboard hint by choosing which localized key labels fit the
 * current mode and joining them with a middle dot, so the caption changes as typing or
 * multi-select turns on.
 */
@file:JvmName("ChoiceKeyLabelsKt")

package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.welterex.neo.ui.foundation.text.asString

private const val HINT_SEPARATOR = " · "

/** One caption line describing the keys available in the current mode. */
@Composable
@ReadOnlyComposable
fun ChoiceKeyLabels.hint(multiQuestion: Boolean, multiSelect: Boolean, typing: Boolean): String =
  buildList {
      if (typing) {
        add(confirm)
        add(leaveField)
      } else {
        add(navigate)
        add(select)
        if (multiSelect) add(toggle)
      }
      if (multiQuestion) add(switchQuestions)
      // Skip is left out while typing because Escape then leaves the field instead of skipping.
      if (!typing) add(skip)
    }
    .map { it.asString() }
    .joinToString(HINT_SEPARATOR)
