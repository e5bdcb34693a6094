/*
 * The chat session service as the tests over the stand-in agent build it: no MCP servers, no telemetry, models
 * and thinking levels restored from [preferences].
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.application.preference.RememberedModelSetupFactory
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.usecase.preference.ResolveNewChatModelUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedModelUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedThinkingLevelUseCase
import com.welterex.neo.frontend.chat.repository.preference.SettingsChatPreferenceStore
import com.welterex.neo.plugin.backend.registry.DefaultBackendRegistry
import com.welterex.neo.plugin.engine.api.host.McpServerConfig
import com.welterex.neo.plugin.engine.api.host.McpServerConfigProvider
import com.welterex.neo.plugin.engine.core.DefaultChatSessionFactory
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.telemetry.NoTelemetryRecorder
import kotlinx.coroutines.CoroutineScope

/** Preferences kept in memory only. */
fun memoryPreferences(scope: CoroutineScope) = SettingsChatPreferenceStore(SettingsRegistry(emptyMap(), null), scope) { _, _ -> }

/**
 * Builds a ChatSessionService on the given scope and registry. Both the model and the
 * thinking-level restore use cases read the preferences passed in, as does the service. Tests that
 * share one store therefore share remembered choices. The session factory runs on the same scope,
 * so cancelling it stops both.
 */
fun chatSessionServiceOf(scope: CoroutineScope, registry: DefaultBackendRegistry, preferences: SettingsChatPreferenceStore) =
    ChatSessionService(
        scope = scope,
        backendService = registry,
        sessionFactory = DefaultChatSessionFactory(scope),
        mcpServerConfigProvider = object : McpServerConfigProvider {
            // Reports no MCP servers, whichever session asks.
            override suspend fun getConfigs(): List<McpServerConfig> = emptyList()
        },
        telemetry = NoTelemetryRecorder,
        modelSetupFactory = RememberedModelSetupFactory(
            scope,
            RestoreRememberedModelUseCase(ResolveNewChatModelUseCase(preferences)),
            RestoreRememberedThinkingLevelUseCase(preferences),
        ),
        preferences = preferences,
    )
