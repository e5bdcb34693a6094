package com.welterex.neo.frontend.di

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.AccountSessionManager
import com.welterex.neo.account.ConnectivityTracker
import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.OutboundLinkProvider
import com.welterex.neo.account.PlanCatalogRepository
import com.welterex.neo.account.SendAccessTracker
import com.welterex.neo.agent.maintenance.core.config.SharedAgentConfigRepository
import com.welterex.neo.agent.maintenance.core.operation.ManagedAgentOperationManager
import com.welterex.neo.frontend.account.application.UnavailableAccountDetailsRepository
import com.welterex.neo.frontend.account.application.unavailableConnectivity
import com.welterex.neo.frontend.account.application.UnavailableAccountSessionManager
import com.welterex.neo.frontend.account.application.UnavailablePlanCatalogRepository
import com.welterex.neo.frontend.account.application.UnavailableSendAccessTracker
import com.welterex.neo.frontend.agent.application.ManagedAgentUpdateSession
import com.welterex.neo.frontend.agent.domain.model.AgentStartupInstall
import com.welterex.neo.frontend.agent.domain.model.AgentUpdateOffer
import com.welterex.neo.frontend.agent.domain.model.OfferedAgents
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.infrastructure.telemetryRecorder
import com.welterex.neo.frontend.chat.repository.MentionStore
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.onboarding.application.service.OnboardingMarkStore
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.plugin.backend.registry.BackendRegistry

/**
 * Holds no logic beyond the lookups, so one instance per workspace composition means one lookup
 * pass per workspace.
 */
class WorkspaceDependencies(services: ApplicationServices) {
    /**
     * The same backend registry is shared by the agents, chat and history containers.
     */
    val registry = services.get(BackendRegistry::class.java)
    val telemetry = services.telemetryRecorder()
    val preferences = services.get(ChatPreferenceStore::class.java)
    val mentions = services.get(MentionStore::class.java)
    val languages = services.get(UiLanguageStore::class.java)
    val updateSession = services.get(ManagedAgentUpdateSession::class.java)
    val agentOperations = services.get(ManagedAgentOperationManager::class.java)
    val agentConfig = services.get(SharedAgentConfigRepository::class.java)
    /**
     * When no account session manager is registered, the Unavailable object stands in so account
     * and onboarding code never handles null here.
     */
    val accountSession = services.getOrNull(AccountSessionManager::class.java)
        ?: UnavailableAccountSessionManager
    val accountDetails = services.getOrNull(AccountDetailsRepository::class.java)
        ?: UnavailableAccountDetailsRepository
    val planCatalog = services.getOrNull(PlanCatalogRepository::class.java)
        ?: UnavailablePlanCatalogRepository
    val sendAccess = services.getOrNull(SendAccessTracker::class.java)
        ?: UnavailableSendAccessTracker
    /**
     * No fallback exists, so this field is null whenever the service is absent.
     */
    val offlineTokens = services.getOrNull(OfflineTokenManager::class.java)
    val outboundLinks = services.get(OutboundLinkProvider::class.java)
    /**
     * Keeps only the tracker's status, not the tracker itself, and uses unavailableConnectivity
     * when no tracker is registered.
     */
    val connectivity = services.getOrNull(ConnectivityTracker::class.java)
        ?.status
        ?: unavailableConnectivity
    val onboardingMarks = services.get(OnboardingMarkStore::class.java)
    /**
     * When absent, every agent is treated as offered, and the history container receives
     * OfferedAgents.All.
     */
    val offeredAgents = services.getOrNull(OfferedAgents::class.java) ?: OfferedAgents.All
    /**
     * This field and updateOffer below stay null when unregistered and go unchanged to the agents
     * container.
     */
    val startupInstall = services.getOrNull(AgentStartupInstall::class.java)
    val updateOffer = services.getOrNull(AgentUpdateOffer::class.java)
}
