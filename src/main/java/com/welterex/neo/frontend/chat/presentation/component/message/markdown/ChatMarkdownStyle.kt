/*
 * Groups the colours, typography, dimensions, padding and components that chat markdown uses;
 * `@Immutable` lets Compose skip recomposition when equal instances arrive.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Immutable
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownDimens
import com.mikepenz.markdown.model.MarkdownPadding
import com.mikepenz.markdown.model.MarkdownTypography

@Immutable
class ChatMarkdownStyle(
    val colors: MarkdownColors,
    val typography: MarkdownTypography,
    val dimens: MarkdownDimens,
    val padding: MarkdownPadding,
    val components: MarkdownComponents,
)
