/*
 * Builds the toolbar action that shows chat history in a popup. Opening the popup first dispatches
 * OpenPopup to the view model. It then builds a Compose panel that provides the UI language and
 * error links, collects the view model's state and renders HistoryScreen.
 */
package com.welterex.neo.frontend.history.presentation.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.viewmodel.HistoryViewModel
import com.welterex.neo.frontend.language.ProvideUiLanguage
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.ActionIcon
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.ui.foundation.card.ErrorLinks
import com.welterex.neo.ui.foundation.card.LocalErrorLinks
import com.welterex.neo.ui.foundation.text.UiText
import java.awt.Dimension
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.JewelComposePanel

/**
 * Preferred width and height given to the popup panel by the apply block at the end of
 * historyPopup.
 */
private const val POPUP_WIDTH = 420
private const val POPUP_HEIGHT = 520

/**
 * Shows the chat history in a popup. Every action goes through the history ViewModel, and
 * opening or starting a chat closes the popup.
 */
fun historyPopupAction(
    viewModel: HistoryViewModel,
    languages: UiLanguageStore,
    errorLinks: ErrorLinks,
    isEnabled: () -> Boolean = { true },
): UiAction = UiAction(
    text = { languages.resolve(UiText.Resource("action.history")) },
    icon = ActionIcon.Platform.HISTORY,
    isEnabled = isEnabled,
    popup = { close ->
        viewModel.dispatch(HistoryAction.OpenPopup)
        historyPopup(viewModel, languages, errorLinks, close)
    },
)

/**
 * A new panel is built each time the popup opens, and close is the callback the popup host
 * supplies to dismiss it.
 */
private fun historyPopup(
    viewModel: HistoryViewModel,
    languages: UiLanguageStore,
    errorLinks: ErrorLinks,
    close: () -> Unit,
): JComponent = JewelComposePanel {
    ProvideUiLanguage(languages) {
        CompositionLocalProvider(LocalErrorLinks provides errorLinks) {
            // Each new value of uiState recomposes HistoryScreen.
            val state by viewModel.uiState.collectAsState()
            // The handler is keyed on viewModel and close, so it is rebuilt only when one of them
            // changes, and HistoryScreen keeps the same callback across recompositions.
            val onAction = remember(viewModel, close) {
                { action: HistoryAction ->
                    viewModel.dispatch(action)
                    // The action is dispatched before the popup closes, so the view model always
                    // sees it. Only OpenChat and NewChat close the popup; for any other action it
                    // stays open.
                    if (action is HistoryAction.OpenChat || action is HistoryAction.NewChat) {
                        close()
                    }
                    Unit
                }
            }
            HistoryScreen(state, onAction)
        }
    }
}.apply {
    // The popup host gets a fixed preferred size of 420 by 520 instead of one derived from the
    // Compose content.
    preferredSize = Dimension(POPUP_WIDTH, POPUP_HEIGHT)
}
