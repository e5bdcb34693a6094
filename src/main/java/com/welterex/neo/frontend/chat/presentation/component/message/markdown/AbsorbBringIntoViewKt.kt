package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.ui.Modifier

/**
 * Disables all "bring into view" relocation requests originating from the content under the receiver.
 */
fun Modifier.absorbBringIntoView(): Modifier = then(AbsorbBringIntoViewElement)
