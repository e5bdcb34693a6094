/*
 * Keeps one cache per composition across recompositions, and sets the cache's size limit.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberChatMarkdownCache(): ChatMarkdownCache = remember { ChatMarkdownCache() }

internal const val MAX_ENTRIES = 64
