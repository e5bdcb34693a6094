/*
 * Builds the onboarding feature for one workspace. A single OnboardingFlowManager reports its
 * transitions to telemetry and is shared by the observer use case, the account, plan and connect
 * step view models, and the shell, so they all read and move the same flow state. Effects from the
 * account and plan steps go to the workspace browser and clipboard. The shell is disposed when the
 * workspace lifetime ends, and everything is packed into an OnboardingContainer.
 */
package com.welterex.neo.frontend.onboarding

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.ConnectivityStatus
import com.welterex.neo.account.OutboundLinkProvider
import com.welterex.neo.frontend.account.AccountContainer
import com.welterex.neo.frontend.agent.AgentContainer
import com.welterex.neo.frontend.chat.ChatContainer
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.onboarding.application.port.ChatConnectionPort
import com.welterex.neo.frontend.onboarding.application.service.OnboardingFlowManager
import com.welterex.neo.frontend.onboarding.application.service.OnboardingMarkStore
import com.welterex.neo.frontend.onboarding.application.service.OnboardingSessionManager
import com.welterex.neo.frontend.onboarding.application.service.PaymentCheckManager
import com.welterex.neo.frontend.onboarding.application.usecase.ObserveOnboardingUseCase
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingStatus
import com.welterex.neo.frontend.onboarding.domain.model.isActive
import com.welterex.neo.frontend.onboarding.infrastructure.OnboardingEffectAdapter
import com.welterex.neo.frontend.onboarding.infrastructure.OnboardingTelemetry
import com.welterex.neo.frontend.onboarding.infrastructure.OnboardingTelemetryMetadataProvider
import com.welterex.neo.frontend.onboarding.presentation.viewmodel.AccountStepViewModel
import com.welterex.neo.frontend.onboarding.presentation.viewmodel.ConnectStepViewModel
import com.welterex.neo.frontend.onboarding.presentation.viewmodel.OnboardingViewModel
import com.welterex.neo.frontend.onboarding.presentation.viewmodel.PlanStepViewModel
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.platform.facade.workspace.ActionIcon
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.platform.facade.workspace.UiActionPlacement
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn

internal class OnboardingContainerFactory(
    private val ctx: WorkspaceContext,
    private val telemetry: TelemetryRecorder,
    private val metadata: OnboardingTelemetryMetadataProvider,
    private val marks: OnboardingMarkStore,
    private val details: AccountDetailsRepository,
    private val connectivity: StateFlow<ConnectivityStatus>,
    private val links: OutboundLinkProvider,
    private val agents: AgentContainer,
    private val chat: ChatContainer,
    private val account: AccountContainer,
    private val languages: UiLanguageStore,
) {
    /**
     * This one string is passed to every step view model and to the shell.
     */
    private val brand = "Neo Assistant"

    fun create(): OnboardingContainer {
        // The view models, the effect adapter and the active flow are all built on this lifetime
        // scope.
        val scope = ctx.lifetime.scope
        // Telemetry gets the plan kind through a function reference rather than a value fixed at
        // creation.
        val flow = OnboardingFlowManager(
            OnboardingTelemetry(telemetry, metadata::planKind)::transitioned,
        )
        val control: ControlTelemetry = chat.controlTelemetry
        // The observer, the connect step and its setup callback all use this one managed agent id.
        val managedId = agents.catalog.managed.id
        val activation = ObserveOnboardingUseCase(
            account.observe, connectivity, flow, agents.observe, account.offlineEntry.state, managedId,
        )
        // Sessions connect through the chat tool window's connectHere.
        val sessions = OnboardingSessionManager(
            object : ChatConnectionPort {
                override suspend fun connect(backendId: String, restoreRememberedModel: Boolean) =
                    chat.toolWindow.viewModel.connectHere(backendId, restoreRememberedModel)
            },
        )

        val accountStep = AccountStepViewModel(scope, activation, flow, account.actions, brand, control)
        val planStep = PlanStepViewModel(
            scope, activation,
            PaymentCheckManager(activation, details, links, flow),
            flow, account.actions, brand, control,
        )
        val connectStep = ConnectStepViewModel(
            scope, activation, sessions, flow, { agents.panel.setUp(managedId) },
            managedId, brand, control,
        )
        // Only the shell gets the mark store and an IO dispatcher.
        val shell = OnboardingViewModel(scope, flow, marks, activation, brand, Dispatchers.IO, control)
        // Disposal is tied to lifetime termination, not to anything inside the shell.
        ctx.lifetime.onTerminate { shell.dispose() }
        // Only account and plan effects are merged here. Connect step and shell effects are not
        // routed through this adapter.
        OnboardingEffectAdapter(
            merge(accountStep.effects, planStep.effects),
            ctx.browser,
            ctx.facade.clipboard,
        ).start(scope)

        // Claiming counts as active alongside any status whose isActive is true. The initial value
        // uses the same test on the current state, so active.value is correct before the eager
        // collector first emits. For example, a current status of Claiming gives true at once.
        val active = flow.state
            .map { it.status == OnboardingStatus.Claiming || it.status.isActive() }
            .stateIn(scope, SharingStarted.Eagerly, flow.state.value.status.let { it == OnboardingStatus.Claiming || it.isActive() })
        // The label lambda resolves the resource each time it is called, so it follows the current
        // UI language.
        val rerun = UiAction(
            text = { languages.resolve(UiText.Resource("onboarding.rerun.action")) },
            icon = ActionIcon.Platform.REFRESH,
            placement = UiActionPlacement.OVERFLOW,
            onPerform = shell::rerun,
        )

        // Start runs last, once the steps, the effect adapter and the active flow already exist.
        shell.start()
        return OnboardingContainer(
            shell = shell,
            accountStep = accountStep,
            planStep = planStep,
            connectStep = connectStep,
            brandLogo = "com/welterex/neo/build/productLogo.svg",
            active = active,
            rerunAction = rerun,
        )
    }
}
