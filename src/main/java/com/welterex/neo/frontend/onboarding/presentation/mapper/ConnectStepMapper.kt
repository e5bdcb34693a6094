/*
 * Builds the connect step's UI state by checking the access policy, then agent readiness, then the
 * connect session status, in that order. Each check can return early, so a later check is only
 * consulted when the earlier ones pass. A Retry primary action is attached only to some failure
 * bodies; progress bodies never have a primary action.
 */
package com.welterex.neo.frontend.onboarding.presentation.mapper

import com.welterex.neo.account.ConnectivityStatus
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.frontend.chat.presentation.mapper.FailureMessageMapper
import com.welterex.neo.frontend.onboarding.application.service.ConnectSessionStatus
import com.welterex.neo.frontend.onboarding.domain.model.AccessPolicy
import com.welterex.neo.frontend.onboarding.domain.model.AccessStatus
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingSnapshot
import com.welterex.neo.frontend.onboarding.presentation.action.ConnectStepAction
import com.welterex.neo.frontend.onboarding.presentation.state.ConnectBody
import com.welterex.neo.frontend.onboarding.presentation.state.ConnectStepUiState
import com.welterex.neo.frontend.onboarding.presentation.state.StepPrimary
import com.welterex.neo.ui.foundation.text.UiText

internal object ConnectStepMapper {
    private val RETRY = UiText.Resource("onboarding.action.retry")

    fun map(snapshot: OnboardingSnapshot, session: ConnectSessionStatus, brand: String): ConnectStepUiState {
        val title = UiText.Resource("onboarding.connect.title", listOf(brand))
        val access = AccessPolicy.status(snapshot)
        // Only Covered and NotCovered continue past this point. Any other access status ends here
        // with no primary action, before agent readiness or the session is looked at.
        if (access !is AccessStatus.Covered && access !is AccessStatus.NotCovered) {
            return ConnectStepUiState(title, failed(UiText.Resource("onboarding.connect.accessLost"), access, brand), null)
        }
        // While the agent is not ready, the install state decides the body, so session failures
        // are hidden until then.
        if (!snapshot.agentReady) return install(snapshot, title, brand)
        // Idle, Starting and Ready all show the same starting-session progress. In this mapper,
        // Ready does not advance past it.
        val body = when (session) {
            ConnectSessionStatus.Idle,
            ConnectSessionStatus.Starting,
            is ConnectSessionStatus.Ready,
            -> ConnectBody.Progress(UiText.Resource("onboarding.connect.startingSession"))
            is ConnectSessionStatus.Failed -> return sessionFailed(session, title, brand)
        }
        return ConnectStepUiState(title, body, null)
    }

    private fun install(snapshot: OnboardingSnapshot, title: UiText, brand: String): ConnectStepUiState {
        val retry = StepPrimary(RETRY, ConnectStepAction.Retry)
        val operation = snapshot.operation
        // The order matters: Failed and Cancelled win outright. A setup failure or offline
        // connectivity counts only when no operation is Running. For example, a setupFailure
        // together with a Running install still shows progress.
        val body = when {
            operation is AgentOperationStatus.Failed -> ConnectBody.Failed(
                UiText.Resource("onboarding.connect.installFailed", listOf(brand)),
                FailureMessageMapper.byCategory(operation.failure.category, brand),
            )
            operation is AgentOperationStatus.Cancelled -> ConnectBody.Failed(
                UiText.Resource("onboarding.connect.installCancelled", listOf(brand)),
                UiText.Resource("onboarding.connect.installRetry"),
            )
            snapshot.setupFailure != null && operation !is AgentOperationStatus.Running -> ConnectBody.Failed(
                UiText.Resource("onboarding.connect.setupFailed", listOf(brand)),
                FailureMessageMapper.byCategory(snapshot.setupFailure.category, brand),
            )
            snapshot.connectivity == ConnectivityStatus.Offline && operation !is AgentOperationStatus.Running -> ConnectBody.Failed(
                UiText.Resource("onboarding.connect.offline"),
                UiText.Resource("onboarding.connect.offlineMessage", listOf(brand)),
            )
            else -> ConnectBody.Progress(
                AccountStepMapper.install(operation, brand) ?: UiText.Resource("onboarding.connect.preparing", listOf(brand)),
            )
        }
        // Retry is offered only when the chosen body is a failure; progress bodies get null.
        return ConnectStepUiState(title, body, retry.takeIf { body is ConnectBody.Failed })
    }

    /**
     * AuthenticationRequired gets the sign-in-required prefix and every other failure gets the
     * generic session-failed prefix. Both take their detail from the failure category and always
     * offer Retry.
     */
    private fun sessionFailed(session: ConnectSessionStatus.Failed, title: UiText, brand: String): ConnectStepUiState {
        val failure = session.failure
        val prefix = if (failure is AcpFailures.AuthenticationRequired) {
            UiText.Resource("onboarding.connect.signInRequired", listOf(brand))
        } else {
            UiText.Resource("onboarding.connect.sessionFailed", listOf(brand))
        }
        return ConnectStepUiState(
            title = title,
            body = ConnectBody.Failed(prefix, FailureMessageMapper.byCategory(failure.category, brand)),
            primary = StepPrimary(RETRY, ConnectStepAction.Retry),
        )
    }

    /**
     * Only Unavailable shows the notice with its category detail. Any other non-covered status
     * shows checking-account progress instead, so the accessLost text appears only for
     * Unavailable.
     */
    private fun failed(notice: UiText, access: AccessStatus, brand: String): ConnectBody = when (access) {
        is AccessStatus.Unavailable -> ConnectBody.Failed(
            notice,
            FailureMessageMapper.byCategory(access.failure.category, brand),
        )
        else -> ConnectBody.Progress(UiText.Resource("onboarding.plan.checkingAccount"))
    }
}
