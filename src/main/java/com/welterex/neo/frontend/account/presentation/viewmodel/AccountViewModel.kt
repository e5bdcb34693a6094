/*
 * Presents account state to the UI and turns user actions into use-case calls and one-shot
 * effects. AccountViewModel merges the observed account snapshot, the offline token entry state
 * and a local session-expired flag into one eagerly started StateFlow, so a current value is
 * always available. User actions go through dispatch. It records telemetry, then either handles
 * popup, sign-in and dismissal itself or hands the action to AccountActionUseCases. Outcomes come
 * back through deliver and are queued as effects for the UI to collect. The init block watches
 * session status so that a later expiry raises the flag.
 */
package com.welterex.neo.frontend.account.presentation.viewmodel

import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignOutReason
import com.welterex.neo.frontend.account.application.service.OfflineTokenEntryManager
import com.welterex.neo.frontend.account.application.usecase.AccountActionOutcome
import com.welterex.neo.frontend.account.application.usecase.AccountActionUseCases
import com.welterex.neo.frontend.account.application.usecase.AccountDetailsUseCases
import com.welterex.neo.frontend.account.application.usecase.AccountSessionUseCases
import com.welterex.neo.frontend.account.application.usecase.AccountSnapshot
import com.welterex.neo.frontend.account.application.usecase.ObserveAccountUseCase
import com.welterex.neo.frontend.account.domain.model.OfflineTokenEntry
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.effect.AccountEffect
import com.welterex.neo.frontend.account.presentation.mapper.accountSettingsGroups
import com.welterex.neo.frontend.account.presentation.mapper.accountUiState
import com.welterex.neo.frontend.account.presentation.mapper.accountBadge
import com.welterex.neo.frontend.account.presentation.mapper.accountHeaderLabel
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountUiState
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.platform.facade.workspace.ActionBadge
import com.welterex.neo.platform.facade.workspace.SettingsFormPage
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.ui.foundation.text.UiText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

public class AccountViewModel(
    private val cs: CoroutineScope,
    private val observeAccount: ObserveAccountUseCase,
    private val sessions: AccountSessionUseCases,
    private val accountDetails: AccountDetailsUseCases,
    private val offlineEntry: OfflineTokenEntryManager,
    private val actions: AccountActionUseCases,
    private val controlTelemetry: ControlTelemetry,
) {
    /**
     * receiveAsFlow hands each effect to only one collector. Once the buffer is full, trySend in
     * deliver fails and the effect is lost.
     */
    private val effectChannel = Channel<AccountEffect>(Channel.BUFFERED)
    /**
     * Becomes true only when a later status change equals EXPIRED. Dismissal and starting sign-in
     * clear it.
     */
    private val sessionExpired = MutableStateFlow(false)

    public val effects: Flow<AccountEffect> = effectChannel.receiveAsFlow()

    /**
     * The initial value is built synchronously from observeAccount.current() and the entry's
     * current value, with expired false. This lets headerLabel and badge read uiState before
     * combine has emitted anything.
     */
    public val uiState: StateFlow<AccountUiState> =
        combine(
            observeAccount(),
            offlineEntry.state,
            sessionExpired,
        ) { snapshot, entry, expired ->
            uiStateOf(snapshot, entry, expired)
        }.stateIn(
            cs,
            SharingStarted.Eagerly,
            uiStateOf(observeAccount.current(), offlineEntry.state.value, expired = false),
        )

    /**
     * Starts as false and follows uiState, because stateIn subscribes eagerly in cs.
     */
    private val isSigningIn: StateFlow<Boolean> =
        uiState
            .map { it.content is AccountContentUiState.SigningIn }
            .stateIn(cs, SharingStarted.Eagerly, initialValue = false)

    init {
        // Runs for as long as cs is active, alongside the status watcher below.
        cs.launch { sessions.reportOutcomes() }
        cs.launch {
            // The first status is the current one; only later changes can mark the session as expired.
            sessions.statuses().drop(1).collect { status ->
                sessionExpired.value = status == EXPIRED
                if (status == EXPIRED) {
                    controlTelemetry.offered("signInAfterSessionExpired")
                }
            }
        }
    }

    /**
     * Reads a single snapshot of the state, so callers must call again to see changes.
     */
    public fun headerLabel(): UiText = accountHeaderLabel(uiState.value.content)

    public fun badge(): ActionBadge? = accountBadge(uiState.value)

    public fun isSigningIn(): StateFlow<Boolean> = isSigningIn

    /**
     * Each call starts a new eagerly shared flow in cs. That flow lives as long as the scope does.
     */
    public fun settingsPage(id: String, languages: UiLanguageStore): SettingsFormPage {
        val resolveText: (UiText) -> String = { text -> languages.resolve(text) }
        return SettingsFormPage(
            id = id,
            displayName = languages.resolve(UiText.Resource("account.settings.page")),
            state = combine(uiState, languages.language) { state, _ ->
                accountSettingsGroups(state, resolveText, ::dispatch)
            }.stateIn(
                cs,
                SharingStarted.Eagerly,
                accountSettingsGroups(uiState.value, resolveText, ::dispatch),
            ),
            onOpen = { dispatch(AccountAction.TogglePopup) },
        )
    }

    public fun dispatch(action: AccountAction) {
        // Telemetry is recorded for every action before it is handled, including actions forwarded
        // to the use cases.
        controlTelemetry.interacted(action.control, OccurrenceKind.USER_ACTION)
        when (action) {
            AccountAction.TogglePopup -> accountDetails.refresh()
            AccountAction.SignIn -> startSignIn()
            // Account details are refreshed before sign-in starts. Sign-in then clears the expired
            // flag.
            AccountAction.SignInAfterSessionExpired -> {
                accountDetails.refresh()
                startSignIn()
            }
            AccountAction.DismissSessionExpired -> sessionExpired.value = false
            else -> actions.perform(action, ::deliver)
        }
    }

    private fun uiStateOf(
        snapshot: AccountSnapshot,
        entry: OfflineTokenEntry,
        expired: Boolean,
    ): AccountUiState = accountUiState(
        snapshot,
        context = observeAccount.mappingContext(),
        entry = entry,
        sessionExpiredNotice = expired,
    )

    /**
     * The flag is cleared first, so the expired state has already disappeared from uiState when
     * the sign-in action runs.
     */
    private fun startSignIn() {
        sessionExpired.value = false
        actions.perform(AccountAction.SignIn, ::deliver)
    }

    /**
     * Returns whether the effect was queued. It returns false when the buffer is full or the
     * channel is closed.
     */
    private fun deliver(outcome: AccountActionOutcome): Boolean {
        val effect =
            when (outcome) {
                is AccountActionOutcome.OpenPage -> AccountEffect.OpenPage(outcome.url)
                is AccountActionOutcome.CopyToClipboard -> AccountEffect.CopyToClipboard(outcome.text)
            }
        return effectChannel.trySend(effect).isSuccess
    }

    private companion object {
        /**
         * Statuses are matched with ==, so any status equal to a sign-out for SessionExpired
         * counts as expiry.
         */
        val EXPIRED = SessionStatus.SignedOut(SignOutReason.SessionExpired)
    }
}
