@file:JvmName("ChatSpacingKt")

package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier

/**
 * Insets a content column to align with assistant prose start position.
 */
fun Modifier.contentColumnInset(): Modifier =
    padding(start = ChatSpacing.ContentStartInset)
