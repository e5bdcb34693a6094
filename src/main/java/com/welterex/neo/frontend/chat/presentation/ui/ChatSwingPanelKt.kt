/*
 * Wraps composable chat content in a Swing component so a Swing host can embed it. The chat's
 * mention store, code-highlighting port and error links are supplied as composition locals, then
 * the UI language is applied. The content is drawn over a full-size tool-window background, so it
 * matches the surrounding window.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.ChatContainer
import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMentionStore
import com.welterex.neo.frontend.highlighting.LocalCodeHighlightPort
import com.welterex.neo.frontend.language.ProvideUiLanguage
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.ui.foundation.card.ErrorLinks
import com.welterex.neo.ui.foundation.card.LocalErrorLinks
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * The caller owns the lifetime, and its end is the only point where this panel is disposed. The
 * same panel can therefore be removed from a parent and added back with its composition intact.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun chatSwingPanel(
    chat: ChatContainer,
    languages: UiLanguageStore,
    errorLinks: ErrorLinks,
    lifetime: Lifetime,
    content: @Composable () -> Unit,
): JComponent {
    // The panel is not disposed when removed from its parent; it is disposed when the lifetime ends.
    return JewelComposePanel(
        config = {
            isDisposeOnRemove = false
            lifetime.onTerminate { dispose() }
        },
    ) {
        // These locals wrap everything below them, so any composable inside the content can read
        // the mention store, highlighting and error links without passing them as parameters.
        CompositionLocalProvider(
            LocalMentionStore provides chat.mentions,
            LocalCodeHighlightPort provides chat.highlighting,
            LocalErrorLinks provides errorLinks,
        ) {
            ProvideUiLanguage(languages) {
                // fillMaxSize makes the background cover the whole panel, even where the content
                // draws nothing.
                Box(Modifier.fillMaxSize().background(JewelTheme.globalColors.toolwindowBackground)) {
                    content()
                }
            }
        }
    }
}
