/*
 * Registers the application's shared services with the platform in two phases, each keyed by its
 * class. The start phase builds the stores and managers from the settings registry and the agent
 * config file, and contributes the display-language section to the settings page. The ready phase
 * reads back the published agent config repository and optional host-provided services to build
 * the backend registry and the onboarding store. Background work runs on the application lifetime
 * scope plus Dispatchers.IO, so it keeps the lifetime's job and is cancelled along with it.
 */
package com.welterex.neo.frontend.di

import com.welterex.neo.account.AccountTokensProvider
import com.welterex.neo.agent.maintenance.core.config.SharedAgentConfigRepository
import com.welterex.neo.agent.maintenance.core.operation.ManagedAgentOperationManager
import com.welterex.neo.frontend.agent.application.ManagedAgentUpdateSession
import com.welterex.neo.frontend.agent.application.service.AgentCatalogFactory
import com.welterex.neo.frontend.agent.domain.model.OfferedAgents
import com.welterex.neo.frontend.agent.domain.model.select
import com.welterex.neo.frontend.agent.infrastructure.BackendDefinitionFactory
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.infrastructure.BACKEND_TEARDOWN_TIMEOUT
import com.welterex.neo.frontend.chat.infrastructure.tearDownOnCancellation
import com.welterex.neo.frontend.chat.repository.MentionStore
import com.welterex.neo.frontend.chat.repository.preference.SettingsChatPreferenceStore
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.language.uiLanguageSetting
import com.welterex.neo.frontend.onboarding.application.service.OnboardingMarkStore
import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.DefaultBackendRegistry
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.telemetry.PreviousRun
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus

/**
 * Publishes the application-scoped services: infrastructure through [ApplicationContext.publish] in
 * [onStartApplication], and the wiring that needs the ready application in [onApplicationReady].
 */
class NeoApplicationPlugin : ApplicationPlugin {

  /**
   * Runs before onApplicationReady; anything the ready phase fetches with get must be published
   * here.
   */
  override fun onStartApplication(ctx: ApplicationContext) {
    // The per-agent config writes back through the facade's whole-state document save.
    val agentConfigRepository =
      SharedAgentConfigRepository(
        SharedAgentConfigRepository.defaultFile(),
        AgentCatalogFactory.defaultBackends,
        ctx.facade::saveAllDocuments,
      )
    // Published first because onApplicationReady reads it back by this class key to build the
    // backend registry.
    ctx.publish(SharedAgentConfigRepository::class.java, agentConfigRepository)

    // Published with a fresh instance and no dependencies, so other services receive this one
    // shared session.
    ctx.publish(ManagedAgentUpdateSession::class.java, ManagedAgentUpdateSession())
    // Operations launched by the manager run on the IO dispatcher and are cancelled with the
    // application lifetime.
    ctx.publish(
      ManagedAgentOperationManager::class.java,
      ManagedAgentOperationManager(ctx.lifetime.scope + Dispatchers.IO),
    )

    // Chat preferences, backed by the settings registry; a refused settings write is reported through
    // logRefusal.
    val chatPreferences =
      SettingsChatPreferenceStore(
        SettingsRegistry.open(),
        ctx.lifetime.scope + Dispatchers.IO,
        SettingsChatPreferenceStore::logRefusal,
      )
    // Published under the ChatPreferenceStore interface, so consumers depend on the port rather
    // than the settings-backed implementation.
    ctx.publish(ChatPreferenceStore::class.java, chatPreferences)

    // Display language — published here and contributed as a settings-page section.
    val uiLanguageStore = UiLanguageStore(SettingsRegistry.open(), ctx.lifetime.scope + Dispatchers.IO)
    // The same store instance is both published and bound to the settings section below, so edits
    // on the page and in code share one state.
    ctx.publish(UiLanguageStore::class.java, uiLanguageStore)
    // Takes a list, so further settings sections could be contributed in the same call.
    ctx.ui.settingsPage(listOf(uiLanguageSetting(uiLanguageStore)))

    // Mention state store.
    ctx.publish(MentionStore::class.java, MentionStore())
  }

  /**
   * Optional host services are read with getOrNull and given defaults, so a missing one never
   * blocks startup.
   */
  override fun onApplicationReady(ctx: ReadyApplicationContext) {
    // Fetched with get rather than getOrNull because onStartApplication always publishes it.
    val agentConfigRepository = ctx.services.get(SharedAgentConfigRepository::class.java)

    // The account tokens are optional.
    val backendDefinitions =
      BackendDefinitionFactory(
        facade = ctx.facade,
        accountTokenProvider = ctx.services.getOrNull(AccountTokensProvider::class.java),
      )
    // The host may restrict which agents are offered; by default all of them are.
    val offered = ctx.services.getOrNull(OfferedAgents::class.java) ?: OfferedAgents.All
    // The registry re-reads the agent config on each call and maps the offered entries to backend
    // definitions; it is disposed when the application scope is cancelled.
    val backendRegistry =
      DefaultBackendRegistry { offered.select(agentConfigRepository.load()).map(backendDefinitions::create) }
    // Disposal is bounded by BACKEND_TEARDOWN_TIMEOUT, so a slow dispose cannot hold up shutdown
    // indefinitely.
    ctx.lifetime.scope.tearDownOnCancellation(BACKEND_TEARDOWN_TIMEOUT) { backendRegistry.dispose() }
    ctx.publish(BackendRegistry::class.java, backendRegistry)

    // Onboarding marks live in the settings registry and depend on the previous run (none when unknown).
    val onboardingSettings = SettingsRegistry.open()
    // Defaults to PreviousRun.None when no previous run was published.
    val previousRun = ctx.services.getOrNull(PreviousRun::class.java) ?: PreviousRun.None
    // The store opens its own settings registry handle, as the chat and language stores do.
    ctx.publish(OnboardingMarkStore::class.java, OnboardingMarkStore(onboardingSettings, previousRun))
  }
}
