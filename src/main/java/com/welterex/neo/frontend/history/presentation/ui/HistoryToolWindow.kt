/*
 * Registers the history tool window for a workspace under the history window id. It adds two
 * title-bar actions, refresh and settings, and fills the window with a Compose tree hosted in a
 * Jewel panel. That tree supplies error links and the UI language to the history screen.
 */
package com.welterex.neo.frontend.history.presentation.ui

import androidx.compose.runtime.CompositionLocalProvider
import com.welterex.neo.frontend.chat.infrastructure.facade.contributeToolWindow
import com.welterex.neo.frontend.config.errorLinks
import com.welterex.neo.frontend.history.HistoryContainer
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.language.ProvideUiLanguage
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.navigation.HISTORY_TOOL_WINDOW_ID
import com.welterex.neo.platform.facade.workspace.ActionIcon
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.card.LocalErrorLinks
import com.welterex.neo.ui.foundation.text.UiText
import org.jetbrains.jewel.bridge.JewelComposePanel

fun WorkspaceContext.contributeHistoryToolWindow(
    history: HistoryContainer,
    languages: UiLanguageStore,
    telemetry: TelemetryRecorder,
) {
    // One view model instance backs both title-bar actions and the screen, so a dispatch from the
    // settings action reaches the same state the screen renders.
    val viewModel = history.viewModel
    contributeToolWindow(
        HISTORY_TOOL_WINDOW_ID,
        telemetry,
        actions = listOf(
            refreshHistoryAction(viewModel, languages),
            UiAction(
                text = { languages.resolve(UiText.Resource("action.settings")) },
                icon = ActionIcon.Platform.SETTINGS,
            ) { viewModel.dispatch(HistoryAction.OpenSettings) },
        ),
    ) {
        // Error links are built from the browser and the plugin version when the content is
        // created, then exposed to every card below through LocalErrorLinks.
        val links = errorLinks(browser, facade.environment.pluginVersion)
        JewelComposePanel {
            CompositionLocalProvider(LocalErrorLinks provides links) {
                // The language provider sits inside the error-links provider, so the history
                // screen sees both values.
                ProvideUiLanguage(languages) {
                    HistoryScreen(viewModel)
                }
            }
        }
    }
}
