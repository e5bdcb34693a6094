/*
 * Builds the native-configuration settings pieces: an add-provider form bound to a controller, and
 * view models for the Providers and MCP pages. The two view models differ only in their
 * NativeConfigDomain; both share one fixed string identifier and resolve text through the language
 * store.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.application.config.NativeConfigController
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

import kotlinx.coroutines.CoroutineScope

fun NativeConfigController.providerAddForm(scope: CoroutineScope): SettingsForm? {
    // Without a provider listing there is nothing to refresh after a save, so callers get null and
    // no form.
    val listing = providers ?: return null
    // builtinProviders is a bound function reference, so the form reads the controller's names
    // each time it calls it.
    return ProviderAddForm(
        scope = scope,
        backend = backend,
        providerStyles = providerStyles,
        builtinProviders = ::builtinProviderNames,
        text = text,
        afterSave = { listing.refreshQuietly() },
    )
}

/**
 * The Providers page.
 */
fun providerSettingsViewModel(
    scope: CoroutineScope,
    sessions: ChatSessionService,
    languages: UiLanguageStore,
): NativeConfigSettingsViewModel =
    NativeConfigSettingsViewModel(
        scope, "explyt-agent", sessions, NativeConfigDomain.Providers, languages::resolve,
    )

/** The MCP servers page. */
fun mcpSettingsViewModel(
    scope: CoroutineScope,
    sessions: ChatSessionService,
    languages: UiLanguageStore,
): NativeConfigSettingsViewModel =
    NativeConfigSettingsViewModel(
        scope, "explyt-agent", sessions, NativeConfigDomain.Mcp, languages::resolve,
    )

// IDs of the two native-configuration settings pages.
const val PROVIDER_SETTINGS_PAGE_ID: String = "providers"
const val MCP_SETTINGS_PAGE_ID: String      = "mcp"
