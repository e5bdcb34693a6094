/*
 * Maps a table column's alignment to Compose TextAlign; Start, Center and End are the only
 * options.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.ui.text.style.TextAlign

internal enum class MarkdownColumnAlignment(val textAlign: TextAlign) {
    Start(TextAlign.Start),
    Center(TextAlign.Center),
    End(TextAlign.End),
}
