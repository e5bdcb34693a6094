/*
 * Builds the account step's UI state from an onboarding snapshot. It picks the body, the primary
 * button and the secondary link from the token-route flag first and otherwise from the session
 * status. It then wraps them with a branded title, a fixed description and an optional
 * install-progress line. ConnectStepMapper reuses install for its own progress text.
 */
package com.welterex.neo.frontend.onboarding.presentation.mapper

import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignOutReason
import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.mapper.offlineTokenUiState
import com.welterex.neo.frontend.chat.presentation.mapper.FailureMessageMapper
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingSnapshot
import com.welterex.neo.frontend.onboarding.presentation.action.AccountStepAction
import com.welterex.neo.frontend.onboarding.presentation.state.AccountBody
import com.welterex.neo.frontend.onboarding.presentation.state.AccountStepUiState
import com.welterex.neo.frontend.onboarding.presentation.state.StepLink
import com.welterex.neo.frontend.onboarding.presentation.state.StepPrimary
import com.welterex.neo.ui.foundation.text.UiText

internal object AccountStepMapper {
    fun map(snapshot: OnboardingSnapshot, tokenRoute: Boolean, brand: String): AccountStepUiState {
        // The offline-token link exists only when the account has an offline value. Every session
        // branch uses it as the secondary link, but the token route replaces it with a link back
        // to the account.
        val useToken = snapshot.account.offline?.let {
            StepLink(UiText.Resource("onboarding.account.useOfflineToken"), AccountStepAction.UseOfflineToken)
        }
        // tokenRoute takes precedence over the session: when it is true, the offline-token body is
        // shown whatever the sign-in state, and Continue stays disabled until
        // snapshot.validOfflineToken is true.
        val (body, primary, link) = when {
            tokenRoute -> Triple(
                AccountBody.OfflineToken(offlineTokenUiState(snapshot.account, snapshot.context, snapshot.entry)),
                StepPrimary(CONTINUE, AccountStepAction.Continue, enabled = snapshot.validOfflineToken),
                StepLink(UiText.Resource("onboarding.account.useAccount"), AccountStepAction.UseAccount),
            )
            else -> when (val session = snapshot.account.session) {
                is SessionStatus.SignedIn -> Triple(
                    AccountBody.SignedIn(session.user.displayName),
                    StepPrimary(CONTINUE, AccountStepAction.Continue),
                    useToken,
                )
                is SessionStatus.SigningIn -> Triple(
                    AccountBody.SigningIn,
                    StepPrimary(SIGN_IN, AccountStepAction.Account(AccountAction.SignIn), enabled = false, busy = true),
                    useToken,
                )
                is SessionStatus.SignedOut -> {
                    // A SignInFailed reason relabels the sign-in button as Retry. Being offline
                    // disables the button for every signed-out reason.
                    val failed = session.reason is SignOutReason.SignInFailed
                    Triple(
                        AccountBody.SignedOut(note(session.reason, snapshot.offline, brand)),
                        StepPrimary(if (failed) RETRY else SIGN_IN, AccountStepAction.Account(AccountAction.SignIn), enabled = !snapshot.offline),
                        useToken,
                    )
                }
            }
        }
        // The install line is computed from the operation status separately from the body, so it
        // can accompany any body.
        return AccountStepUiState(
            title = UiText.Resource("onboarding.account.title", listOf(brand)),
            value = UiText.Resource("onboarding.account.value"),
            install = install(snapshot.operation, brand),
            body = body,
            primary = primary,
            link = link,
        )
    }

    /**
     * Yields text only while an INSTALL-kind operation is Running; any other status or kind gives
     * null. For example, Running with kind INSTALL and progress "40%" yields Raw("40%"), and with
     * null progress it yields the branded install.progress resource.
     */
    fun install(operation: AgentOperationStatus, brand: String): UiText? {
        val running = (operation as? AgentOperationStatus.Running)?.takeIf { it.kind == AgentOperationKind.INSTALL }
            ?: return null
        return running.progress?.let(UiText::Raw) ?: UiText.Resource("onboarding.install.progress", listOf(brand))
    }

    /**
     * Offline is checked first, so a failed sign-in while offline shows the offline note rather
     * than the category message. Reasons other than SignInFailed and SessionExpired give no note.
     */
    private fun note(reason: SignOutReason, offline: Boolean, brand: String): UiText? = when {
        offline -> UiText.Resource("onboarding.account.offline")
        reason is SignOutReason.SignInFailed -> FailureMessageMapper.byCategory(reason.failure.category, brand)
        reason == SignOutReason.SessionExpired -> UiText.Resource("onboarding.account.sessionExpired")
        else -> null
    }

    /**
     * Shared button labels, reused across branches so the same label object appears for each
     * state.
     */
    private val SIGN_IN = UiText.Resource("onboarding.account.signIn")
    private val RETRY = UiText.Resource("onboarding.action.retry")
    private val CONTINUE = UiText.Resource("onboarding.action.continue")
}
