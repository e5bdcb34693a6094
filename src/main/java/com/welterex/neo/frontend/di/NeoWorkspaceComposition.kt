/*
 * Builds the per-workspace graph of frontend feature containers from a workspace context, a chat
 * directory port and a history grouping flow. Shared application services are looked up once
 * through a single WorkspaceDependencies. Each container factory is built and immediately
 * create()d while the properties initialize. Later containers take earlier ones as inputs: chat
 * consumes the agents container and the chat repository catalog, history and review reuse chat's
 * registry and the chat tabs, and account reuses chat's control telemetry. Kotlin initializes
 * properties top to bottom, so this order is the dependency order and must be kept when adding or
 * moving a container.
 */
package com.welterex.neo.frontend.di

import com.welterex.neo.frontend.account.AccountContainerFactory
import com.welterex.neo.frontend.agent.AgentContainerFactory
import com.welterex.neo.frontend.agent.application.service.AgentCatalogFactory
import com.welterex.neo.frontend.catalog.ChatRepositoryProviderFactory
import com.welterex.neo.frontend.chat.ChatContainerFactory
import com.welterex.neo.frontend.chat.application.port.ChatPlaceProvider
import com.welterex.neo.frontend.chat.presentation.tab.ChatTabFactory
import com.welterex.neo.frontend.history.HistoryContainerFactory
import com.welterex.neo.frontend.history.application.port.ChatDirectoryPort
import com.welterex.neo.frontend.history.domain.model.HistoryGrouping
import com.welterex.neo.frontend.onboarding.OnboardingContainerFactory
import com.welterex.neo.frontend.onboarding.infrastructure.OnboardingTelemetryMetadataProvider
import com.welterex.neo.frontend.review.ReviewContainerFactory
import com.welterex.neo.platform.facade.workspace.WorkspaceContext

import kotlinx.coroutines.flow.StateFlow

/**
 * Only chatPlace has a default, so callers that omit it get ChatPlaceProvider.TOOL_WINDOW_ONLY as
 * the chat display place.
 */
class NeoWorkspaceComposition(
    ctx: WorkspaceContext,
    val chatDirectories: ChatDirectoryPort,
    historyGrouping: StateFlow<HistoryGrouping>,
    chatPlace: ChatPlaceProvider = ChatPlaceProvider.TOOL_WINDOW_ONLY,
) {
    /**
     * Created first because every container below reads its fields, so all containers share the
     * same resolved service instances.
     */
    private val dependencies = WorkspaceDependencies(ctx.applicationServices)

    /**
     * Re-exposed publicly and handed to the chat, history, account and onboarding containers.
     */
    val telemetry = dependencies.telemetry
    val languages = dependencies.languages

    /**
     * Built from the platform facade and used only by the agents container below.
     */
    private val agentCatalog = AgentCatalogFactory.create(ctx.facade)

    /**
     * Must precede chat and onboarding, which both receive this container.
     */
    val agents = AgentContainerFactory(
        ctx = ctx,
        catalog = agentCatalog,
        registry = dependencies.registry,
        updateSession = dependencies.updateSession,
        operations = dependencies.agentOperations,
        config = dependencies.agentConfig,
        startupInstall = dependencies.startupInstall,
        updateOffer = dependencies.updateOffer,
        languages = languages,
    ).create()

    /**
     * The bound reference languages::resolve passes the language store's lookup as a function
     * rather than the store itself.
     */
    private val catalog = ChatRepositoryProviderFactory(ctx, languages::resolve).create()
    /**
     * Exposes the titles from the same catalog that chat, the chat tabs and history share.
     */
    val chatTitles = catalog.titles

    val chat = ChatContainerFactory(
        ctx = ctx,
        registry = dependencies.registry,
        catalog = catalog,
        telemetry = telemetry,
        preferences = dependencies.preferences,
        mentions = dependencies.mentions,
        sendAccess = dependencies.sendAccess,
        agents = agents,
        chatDirectories = chatDirectories,
        chatPlace = chatPlace,
        languages = languages,
    ).create()

    /**
     * Needs the finished chat container and the catalog, and its result feeds both history and
     * review.
     */
    val chatTabs = ChatTabFactory(ctx, chat, catalog, languages::resolve).create()

    /**
     * Takes its session service, registration and connected backend ids from the chat container,
     * and the catalog again under the name chatTitles.
     */
    val history = HistoryContainerFactory(
        ctx,
        registry = dependencies.registry,
        connectedBackendIds = chat.connectedBackendIds,
        telemetry = telemetry,
        catalog = catalog,
        sessionService = chat.sessionService,
        places = chat.registry,
        tabs = chatTabs,
        chatDirectories = chatDirectories,
        grouping = historyGrouping,
        offeredAgents = dependencies.offeredAgents,
        languages = languages,
    ).create()

    /**
     * Built only from chat's registration and control telemetry plus the chat tabs, so it can
     * follow history in any order.
     */
    val review = ReviewContainerFactory(
        ctx,
        places = chat.registry,
        controlTelemetry = chat.controlTelemetry,
        tabs = chatTabs,
        resolveText = languages::resolve,
    ).create()

    /**
     * The offline token manager it receives may be null, because WorkspaceDependencies gives it no
     * fallback.
     */
    val account = AccountContainerFactory(
        ctx = ctx,
        session = dependencies.accountSession,
        details = dependencies.accountDetails,
        planCatalog = dependencies.planCatalog,
        offlineTokens = dependencies.offlineTokens,
        links = dependencies.outboundLinks,
        telemetry = telemetry,
        controlTelemetry = chat.controlTelemetry,
    ).create()

    // Composed last: it depends on the agents, chat and account containers.
    val onboarding = OnboardingContainerFactory(
        ctx = ctx,
        telemetry = telemetry,
        metadata = OnboardingTelemetryMetadataProvider(
            planCatalog = dependencies.planCatalog,
            accountDetails = dependencies.accountDetails,
        ),
        marks = dependencies.onboardingMarks,
        details = dependencies.accountDetails,
        connectivity = dependencies.connectivity,
        links = dependencies.outboundLinks,
        agents = agents,
        chat = chat,
        account = account,
        languages = languages,
    ).create()
}
