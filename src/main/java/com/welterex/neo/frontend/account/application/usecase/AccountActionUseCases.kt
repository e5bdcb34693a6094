/*
 * Maps each account action onto a session, details or offline-token call, and turns any URL or
 * text those calls yield into an outcome passed to the caller's deliver callback. Sign-in,
 * sign-out and account switching run in coroutines on the injected scope, so their outcomes can
 * arrive after perform has returned. The other actions run synchronously on the caller's thread.
 * The Boolean that deliver returns is consulted only when copying the machine code.
 */
package com.welterex.neo.frontend.account.application.usecase

import com.welterex.neo.account.OutboundPlace
import com.welterex.neo.frontend.account.application.service.OfflineTokenEntryManager
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Application layer: dispatches a UI [AccountAction] to the use case that fulfils it. The
 * outbound-page and clipboard results, which only the host can fulfil, are reported back via
 * `deliver`.
 */
class AccountActionUseCases(
    private val scope: CoroutineScope,
    private val observe: ObserveAccountUseCase,
    private val sessions: AccountSessionUseCases,
    private val details: AccountDetailsUseCases,
    private val offlineEntry: OfflineTokenEntryManager,
) {
    fun perform(action: AccountAction, deliver: (AccountActionOutcome) -> Boolean) {
        when (action) {
            // Sign-in reports the login page URL when one is returned.
            AccountAction.SignIn, AccountAction.SignInAfterSessionExpired -> scope.launch {
                sessions.signIn()?.let { deliver(AccountActionOutcome.OpenPage(it)) }
            }
            AccountAction.CancelSignIn -> sessions.cancelSignIn()
            // Sign out starts eagerly on the caller's thread (UNDISPATCHED).
            AccountAction.SignOut -> scope.launch(start = CoroutineStart.UNDISPATCHED) { sessions.signOut() }
            AccountAction.CopyLoginLink -> sessions.loginLink()
                ?.let { deliver(AccountActionOutcome.CopyToClipboard(it)) }
            AccountAction.CopyMachineCode -> offlineEntry.machineCode()?.let {
                // The copy is recorded with codeCopied only when deliver returns true; a false
                // result leaves the offline-entry state untouched.
                if (deliver(AccountActionOutcome.CopyToClipboard(it))) offlineEntry.codeCopied()
            }
            // Passes the guide flag from the latest account snapshot, so the toggle starts from
            // the most recently observed value.
            AccountAction.ToggleOfflineGuide -> offlineEntry.toggleGuide(observe.current().offlineGuide)
            is AccountAction.PasteOfflineToken -> offlineEntry.paste(action.text, action.editId)
            AccountAction.RemoveOfflineToken -> offlineEntry.remove()
            is AccountAction.ManageAccount -> open(action.place, deliver)
            is AccountAction.ComparePlans -> open(action.place, deliver)
            AccountAction.BuyCredits -> open(OutboundPlace.CABINET_BILLING, deliver)
            AccountAction.RefreshAccount -> details.reload()
            // Presentation-only actions; nothing to do here.
            AccountAction.TogglePopup, AccountAction.DismissSessionExpired -> Unit
        }
    }

    /** Signs out then immediately signs back in (account switch); reports the login page URL if reached. */
    fun switchAccount(deliver: (AccountActionOutcome) -> Boolean) {
        // Both calls run in one coroutine, so sign-in starts only after sign-out returns, and it
        // is skipped if sign-out throws.
        scope.launch {
            sessions.signOut()
            sessions.signIn()?.let { deliver(AccountActionOutcome.OpenPage(it)) }
        }
    }

    /** Resolves the outbound page for [place] and hands it to the host to open. */
    private fun open(place: OutboundPlace, deliver: (AccountActionOutcome) -> Boolean) {
        // Resolving the address may also start the fast sync window for account details; see
        // AccountDetailsUseCases.visit.
        deliver(AccountActionOutcome.OpenPage(details.visit(place)))
    }
}
