/*
 * Turns account presentation states into lists of generic SettingsRow entries for one settings
 * page, with one method each for sign-in status, plan details, credit balance and offline token.
 * Every label goes through res, which resolves a resource key and its arguments with the injected
 * text function, so the rows hold finished strings. Clickable entries come from button and link,
 * whose callbacks send a fixed AccountAction to onAction; only the token input sends the string
 * the user submits. The class keeps no state, so rows reflect only the argument of each call and
 * must be rebuilt when that state changes.
 */
package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountDetailsUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceUiStatus
import com.welterex.neo.frontend.account.presentation.state.OfflineGuideUiState
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenPasteUiState
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenUiState
import com.welterex.neo.frontend.account.presentation.state.SignedOutNotice
import com.welterex.neo.frontend.account.presentation.state.StoredOfflineTokenUiState
import com.welterex.neo.platform.facade.workspace.SettingsAction
import com.welterex.neo.platform.facade.workspace.SettingsRow
import com.welterex.neo.platform.facade.workspace.SettingsSeverity
import com.welterex.neo.ui.foundation.text.UiText

/**
 * Builds the settings rows of the account page; row actions are forwarded to [onAction].
 */
internal class AccountSettingsRows(
    private val text: (UiText) -> String,
    private val onAction: (AccountAction) -> Unit,
) {
    /**
     * The varargs are copied into a list in order, so res("account.balance.remaining", 40)
     * resolves a UiText.Resource with arguments [40].
     */
    fun res(
        key: String,
        vararg args: Any,
    ): String = text(UiText.Resource(key, args.toList()))

    /**
     * The when has no else branch, so a new content state will not compile until it gets rows
     * here. A SignedOut state without a notice yields just the sign-in row, because listOfNotNull
     * drops the null notice.
     */
    fun account(content: AccountContentUiState): List<SettingsRow> = when (content) {
        is AccountContentUiState.SignedOut ->
            listOfNotNull(
                content.notice?.let { SettingsRow.Value("", noticeText(it), SettingsSeverity.ERROR) },
                SettingsRow.Actions(
                    listOf(button("account.header.signIn", AccountAction.SignIn)),
                    comment = res("account.offline.step.getTokenDetail"),
                ),
            )
        AccountContentUiState.SigningIn ->
            listOf(
                SettingsRow.Progress(res("account.signIn.waiting")),
                SettingsRow.Actions(
                    listOf(
                        link("account.signIn.copyLink", AccountAction.CopyLoginLink),
                        link("account.signIn.cancel", AccountAction.CancelSignIn),
                    ),
                ),
            )
        is AccountContentUiState.SignedIn ->
            listOf(
                SettingsRow.Value(res("account.settings.user"), content.userName),
                SettingsRow.Actions(
                    listOf(
                        link("account.manage", AccountAction.ManageAccount()),
                        link("account.signOut", AccountAction.SignOut),
                    ),
                ),
            )
    }

    /**
     * Each notice has its own key, and with no else branch a new notice value must be added here.
     */
    private fun noticeText(notice: SignedOutNotice): String = when (notice) {
        SignedOutNotice.SESSION_EXPIRED -> res("account.signIn.sessionExpired")
        SignedOutNotice.SIGN_IN_TIMED_OUT -> res("account.signIn.timedOut")
        SignedOutNotice.SIGN_IN_FAILED -> res("account.signIn.failed")
    }

    /**
     * Whatever the details state, the status rows are followed by the refresh and compare-plans
     * links, so refresh is offered even while loading or after a failure.
     */
    fun plan(details: AccountDetailsUiState): List<SettingsRow> {
        val status = when (details) {
            AccountDetailsUiState.Loading -> listOf(SettingsRow.Progress(res("account.loading")))
            AccountDetailsUiState.Unavailable ->
                listOf(SettingsRow.Value("", res("account.loadFailed"), SettingsSeverity.ERROR))
            is AccountDetailsUiState.Shown ->
                listOfNotNull(
                    SettingsRow.Value(res("account.settings.plan"), text(details.planName)),
                    details.statusLabel?.let { SettingsRow.Value(res("account.settings.status"), text(it)) },
                    if (details.stale) {
                        // For example, a Shown state with stale and reloading set and no status
                        // label gives a plan row, this warning, a progress row and then the links,
                        // four rows in all.
                        SettingsRow.Value("", res("account.refreshFailed"), SettingsSeverity.WARNING)
                    } else {
                        null
                    },
                    if (details.reloading) SettingsRow.Progress(res("account.refresh.checking")) else null,
                )
        }
        // Adding one element to the status list gives a new list with the actions row last.
        return status + SettingsRow.Actions(
            listOf(
                link("account.settings.refresh", AccountAction.RefreshAccount),
                link("account.plans.compare", AccountAction.ComparePlans()),
            ),
        )
    }

    /**
     * Absent returns null rather than an empty list, so callers can tell "no balance section"
     * apart from a section with no rows. The buy link is added to every state except Absent and
     * Loading.
     */
    fun balance(balance: BalanceUiStatus): List<SettingsRow>? {
        val buy = SettingsRow.Actions(listOf(link("account.buyCredits", AccountAction.BuyCredits)))
        // Loaded and Refreshing render the same rows, so a refresh in progress shows no progress
        // row here.
        return when (balance) {
            BalanceUiStatus.Absent -> null
            BalanceUiStatus.Loading -> listOf(SettingsRow.Progress(res("account.settings.loadingBalance")))
            BalanceUiStatus.Unavailable ->
                listOf(SettingsRow.Value("", res("account.balance.failed"), SettingsSeverity.ERROR), buy)
            is BalanceUiStatus.Loaded -> balanceLines(balance.balance) + buy
            is BalanceUiStatus.Refreshing -> balanceLines(balance.balance) + buy
        }
    }

    /**
     * Order is remaining percent, reset date, then each extra line. The explicit type argument
     * keeps the list typed as SettingsRow so it can be joined with the mapped lines. With no
     * percent, no date and no lines the result is empty, and a Loaded balance then shows only the
     * buy link.
     */
    private fun balanceLines(balance: BalanceUiState): List<SettingsRow> =
        listOfNotNull<SettingsRow>(
            balance.remainingPercent?.let { SettingsRow.Value("", res("account.balance.remaining", it)) },
            balance.resetsOn?.let { SettingsRow.Value("", text(it)) },
        ) + balance.lines.map { SettingsRow.Value("", it.text) }

    fun offline(
        offline: OfflineTokenUiState,
        guide: OfflineGuideUiState?,
    ): List<SettingsRow> {
        // A locked guide collapses to a single notice with a "See plans" action instead of the token form.
        if (guide is OfflineGuideUiState.Locked) {
            // An empty plan list picks a separate key. Otherwise the plans are joined into one
            // argument, so ["Pro", "Team"] becomes "Pro, Team".
            val locked = if (guide.eligiblePlans.isEmpty()) {
                res("account.offline.lockedNoPlans")
            } else {
                res("account.offline.lockedPlans", guide.eligiblePlans.joinToString(", "))
            }
            return listOf(
                SettingsRow.Value("", locked, SettingsSeverity.INFO),
                SettingsRow.Actions(listOf(link("account.offline.seePlans", AccountAction.ComparePlans()))),
            )
        }
        // Only a Rejected paste puts an error on the input and only Verifying marks it pending;
        // any other paste state leaves the input plain.
        val rejected = offline.paste as? OfflineTokenPasteUiState.Rejected
        val verifying = offline.paste is OfflineTokenPasteUiState.Verifying
        // Rows come in this order: machine code shown as code, its copy link, the stored token if
        // any, the remove link only when a token is stored, then the token input. With no stored
        // token this is three rows.
        return listOfNotNull<SettingsRow>(
            SettingsRow.Value(
                label = res("account.settings.machineCode"),
                value = offline.machineCode,
                comment = res("account.settings.machineCode.comment"),
                code = true,
            ),
            SettingsRow.Actions(listOf(link("account.offline.copyCode", AccountAction.CopyMachineCode))),
            storedToken(offline.token),
            SettingsRow.Actions(
                listOf(link("account.settings.removeToken", AccountAction.RemoveOfflineToken)),
            ).takeIf { offline.token != StoredOfflineTokenUiState.None },
            SettingsRow.Input(
                label = res("account.settings.token"),
                submitText = res("account.settings.apply"),
                busy = verifying,
                problem = rejected?.let { text(it.message) },
                onSubmit = { onAction(AccountAction.PasteOfflineToken(it)) },
            ),
        )
    }

    /**
     * None maps to null so listOfNotNull leaves the row out; a rejected token is shown with its
     * message at error severity.
     */
    private fun storedToken(token: StoredOfflineTokenUiState): SettingsRow? = when (token) {
        StoredOfflineTokenUiState.None -> null
        is StoredOfflineTokenUiState.Valid -> SettingsRow.Value(res("account.settings.storedToken"), text(token.label))
        is StoredOfflineTokenUiState.Rejected ->
            SettingsRow.Value(res("account.settings.storedToken"), text(token.message), SettingsSeverity.ERROR)
    }

    /**
     * The action is captured when the button is built, so every click sends that same
     * AccountAction instance.
     */
    private fun button(
        key: String,
        action: AccountAction,
    ): SettingsAction = SettingsAction(res(key), SettingsAction.Kind.BUTTON) { onAction(action) }

    /**
     * Differs from button only in the kind passed to SettingsAction.
     */
    private fun link(
        key: String,
        action: AccountAction,
    ): SettingsAction = SettingsAction(res(key), SettingsAction.Kind.LINK) { onAction(action) }
}
