package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.runtime.Composable

/** 手风琴的一个 tab 条目。 */
internal class AccordionEntry<K>(
    val key: K,
    val visible: Boolean,
    val content: @Composable (tabVisible: Boolean, onDismiss: () -> Unit) -> Unit,
)
