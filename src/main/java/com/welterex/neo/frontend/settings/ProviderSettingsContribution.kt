/*
 * Registers two settings pages, providers and MCP servers. Each is backed by its own view model
 * built from the chat session service and the UI language store, and bound to the workspace
 * lifetime scope.
 */
package com.welterex.neo.frontend.settings

import com.welterex.neo.frontend.chat.presentation.viewmodel.mcpSettingsViewModel
import com.welterex.neo.frontend.chat.presentation.viewmodel.providerSettingsViewModel
import com.welterex.neo.frontend.di.NeoWorkspaceComposition
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.text.UiText

fun WorkspaceContext.contributeProviderSettings(composition: NeoWorkspaceComposition) {
    val sessions = composition.chat.sessionService
    val languages = composition.languages
    val providerViewModel = providerSettingsViewModel(
        lifetime.scope,
        sessions,
        languages,
    )
    val mcpViewModel = mcpSettingsViewModel(lifetime.scope, sessions, languages)
    // Each page title is resolved through the language store here, when the page is registered.
    ui.settingsPage(
        providerViewModel.page("providers", languages.resolve(UiText.Resource("settings.providers"))),
    )
    ui.settingsPage(
        mcpViewModel.page("mcp", languages.resolve(UiText.Resource("settings.mcpServers"))),
    )
}
