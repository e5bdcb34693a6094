@file:JvmName("PromptSelectorDefaultsKt")

package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.ui.unit.Dp

/** Horizontal inset of the selector rows. */
internal val PromptSelectorRowInset: Dp = PromptSelectorDefaults.rowHorizontalPadding
