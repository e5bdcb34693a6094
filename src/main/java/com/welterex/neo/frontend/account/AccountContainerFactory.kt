/*
 * Builds the Account feature each time create() is called. Use cases are built in dependency order
 * and then shared as single instances by the action use cases and the view model, so both work on
 * the same objects. Every part that takes a scope gets the workspace lifetime's scope. An effect
 * adapter is started in that scope and is given the view model's effects, the browser and the
 * clipboard.
 */
package com.welterex.neo.frontend.account

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.AccountSessionManager
import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.OutboundLinkProvider
import com.welterex.neo.account.PlanCatalogRepository
import com.welterex.neo.frontend.account.application.service.OfflineTokenEntryManager
import com.welterex.neo.frontend.account.application.usecase.AccountActionUseCases
import com.welterex.neo.frontend.account.application.usecase.AccountDetailsUseCases
import com.welterex.neo.frontend.account.application.usecase.AccountSessionUseCases
import com.welterex.neo.frontend.account.application.usecase.ObserveAccountUseCase
import com.welterex.neo.frontend.account.infrastructure.AccountEffectAdapter
import com.welterex.neo.frontend.account.infrastructure.SignInTelemetry
import com.welterex.neo.frontend.account.presentation.viewmodel.AccountViewModel
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.telemetry.TelemetryRecorder

import java.time.ZoneId

import kotlin.time.Clock

/**
 * Assembles the Account feature (Presentation + Application + Infrastructure).
 *
 * It wires the published `com.welterex.neo.account.*` services behind use cases,
 * which the ViewModel is built from. Sign-in attempt telemetry is recorded
 * through [SignInTelemetry].
 */
class AccountContainerFactory(
        private val ctx: WorkspaceContext,
        private val session: AccountSessionManager,
        private val details: AccountDetailsRepository,
        private val planCatalog: PlanCatalogRepository,
        private val offlineTokens: OfflineTokenManager?,
        private val links: OutboundLinkProvider,
        private val telemetry: TelemetryRecorder,
        private val controlTelemetry: ControlTelemetry,
) {

    /**
     * Each call builds a new, independent set of objects, so calling it twice starts a second
     * effect adapter on the same scope.
     */
    fun create(): AccountContainer {
        // The same scope goes to every part that takes one, so any coroutines they launch there
        // are cancelled together.
        val scope = ctx.lifetime.scope

        val accountDetails = AccountDetailsUseCases(details, links, planCatalog)
        // The time zone is read once here, so a later change to the system default zone is not
        // seen by this use case.
        val observeAccount =
                ObserveAccountUseCase(
                        session,
                        details,
                        offlineTokens,
                        planCatalog,
                        ZoneId.systemDefault(),
                        Clock.System,
                )
        val sessions = AccountSessionUseCases(session, SignInTelemetry(telemetry))
        // offlineTokens may be null and is passed on as is; the manager also receives the session
        // status flow.
        val offlineEntry =
                OfflineTokenEntryManager(scope, offlineTokens, session.status)
        // Must come after the four objects above, since it takes them; the view model below gets
        // the very same instances.
        val actions =
                AccountActionUseCases(
                        scope,
                        observeAccount,
                        sessions,
                        accountDetails,
                        offlineEntry,
                )

        val viewModel =
                AccountViewModel(
                        scope,
                        observeAccount,
                        sessions,
                        accountDetails,
                        offlineEntry,
                        actions,
                        controlTelemetry,
                )

                // The started adapter is not kept anywhere, so the container holds no handle to
                // it.
                AccountEffectAdapter(
                                viewModel.effects,
                                ctx.browser,
                                ctx.facade.clipboard,
                        )
                        .start(scope)

        return AccountContainer(
                viewModel = viewModel,
                observe = observeAccount,
                offlineEntry = offlineEntry,
                actions = actions,
        )
    }
}
