/*
 * Tests the account panel's presentation mappers: accountContentUiState, which turns the session
 * and account details into panel state, along with accountHeaderLabel, accountBadge and
 * storedOfflineTokenUiState. A signed-in fixture with a trial plan, both balance texts and 76
 * percent remaining is varied with copy for each case. The mappers are called directly with UTC as
 * the zone, and the tests check the resulting UiText values and resource keys.
 */
package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.account.AccountDetails
import com.welterex.neo.account.AccountDetailsStatus
import com.welterex.neo.account.AccountUser
import com.welterex.neo.account.OfflineEntitlement
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.PlanId
import com.welterex.neo.account.RemainingShare
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignOutReason
import com.welterex.neo.account.Subscription
import com.welterex.neo.account.SubscriptionStatus
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountDetailsUiState
import com.welterex.neo.frontend.account.presentation.state.AccountUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceLine
import com.welterex.neo.frontend.account.presentation.state.BalanceUiStatus
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenPasteUiState
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenUiState
import com.welterex.neo.frontend.account.presentation.state.SignedOutNotice
import com.welterex.neo.frontend.account.presentation.state.StoredOfflineTokenUiState
import com.welterex.neo.platform.facade.workspace.ActionBadge
import com.welterex.neo.ui.foundation.text.UiText
import java.time.LocalDate
import java.time.ZoneId
import kotlin.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The rules the account panel's state rests on: balance lines, plan status, header label and badge, notices. */
class AccountPanelRulesTest {
    private val utc = ZoneId.of("UTC")
    private val alice = SessionStatus.SignedIn(AccountUser("alice"), null)
    /**
     * The base fixture: a trial with no expiry, both balance texts, and 76 percent of the
     * subscription remaining.
     */
    private val details = AccountDetails(
        planId = PlanId("pro"),
        subscription = Subscription(SubscriptionStatus.TRIAL, expiresAt = null),
        subscriptionBalance = "380 of 500 left",
        flexBalance = "12.5 flex credits",
        subscriptionRemaining = RemainingShare.ofPercent(76),
    )

    /**
     * Casts to SignedIn, so a mapper that returns another state fails the test; the plan title
     * defaults to "Pro".
     */
    private fun signedIn(status: AccountDetailsStatus, title: String? = "Pro") =
        accountContentUiState(alice, status, title, utc) as AccountContentUiState.SignedIn

    @Test
    fun `balance - percent replaces the subscription line, reload keeps values, failure and nothing to show`() {
        // With a percent present, the subscription text is dropped and only the flex line remains.
        val loaded = signedIn(AccountDetailsStatus.Loaded(details)).balance as BalanceUiStatus.Loaded
        assertEquals(76, loaded.balance.remainingPercent)
        assertEquals(listOf(BalanceLine("12.5 flex credits")), loaded.balance.lines)

        // Without a percent, both lines appear, subscription first and then flex.
        val noPercent = signedIn(AccountDetailsStatus.Loaded(details.copy(subscriptionRemaining = null))).balance
        assertEquals(listOf(BalanceLine("380 of 500 left"), BalanceLine("12.5 flex credits")), (noPercent as BalanceUiStatus.Loaded).balance.lines)

        // Reloading keeps the loaded balance wrapped in Refreshing and marks the details as
        // reloading.
        val reloading = signedIn(AccountDetailsStatus.Reloading(details))
        assertEquals(BalanceUiStatus.Refreshing(loaded.balance), reloading.balance)
        assertEquals(true, (reloading.details as AccountDetailsUiState.Shown).reloading)

        val failure = AccountFailures.AccountServerUnavailable("down")
        // Stale details keep showing the last balance unchanged and are marked stale.
        val stale = signedIn(AccountDetailsStatus.Stale(details, failure))
        assertEquals(true, (stale.details as AccountDetailsUiState.Shown).stale)
        assertEquals(loaded, stale.balance)
        val failed = signedIn(AccountDetailsStatus.Failed(failure))
        assertEquals(AccountDetailsUiState.Unavailable, failed.details)
        assertEquals(BalanceUiStatus.Unavailable, failed.balance)

        // With both balance texts null the balance is Absent, even though subscriptionRemaining
        // still holds 76 from the fixture.
        val empty = details.copy(subscriptionBalance = null, flexBalance = null, subscription = Subscription(SubscriptionStatus.ACTIVE, null, Instant.parse("2026-01-01T00:00:00Z")))
        assertEquals(BalanceUiStatus.Absent, signedIn(AccountDetailsStatus.Loaded(empty)).balance)
    }

    @Test
    fun `plan status - name from the plan title or none, status with or without its date`() {
        val trial = signedIn(AccountDetailsStatus.Loaded(details)).details as AccountDetailsUiState.Shown
        assertEquals(UiText.Raw("Pro"), trial.planName)
        assertEquals(UiText.Resource("account.plan.status.trial"), trial.statusLabel)

        // A paid subscription with an expiry uses the activeUntil resource.
        val until = details.copy(subscription = Subscription(SubscriptionStatus.PAID, Instant.parse("2026-03-01T10:00:00Z")))
        val paid = signedIn(AccountDetailsStatus.Loaded(until), title = null).details as AccountDetailsUiState.Shown
        // A null plan title gives NO_PLAN_NAME.
        assertEquals(NO_PLAN_NAME, paid.planName)
        assertEquals("account.plan.status.activeUntil", (paid.statusLabel as UiText.Resource).key)
        val expired = signedIn(AccountDetailsStatus.Loaded(details.copy(subscription = Subscription(SubscriptionStatus.EXPIRED, null))))
        assertEquals(UiText.Resource("account.plan.status.expired"), (expired.details as AccountDetailsUiState.Shown).statusLabel)
        // With no subscription there is no status label.
        assertNull((signedIn(AccountDetailsStatus.Loaded(details.copy(subscription = null))).details as AccountDetailsUiState.Shown).statusLabel)
    }

    @Test
    fun `header label shortens long names, badge and sign-out notices`() {
        // Twenty characters stay as they are; 25 become the first 19 plus an ellipsis, still 20 in
        // all.
        assertEquals(UiText.Raw("a".repeat(20)), accountHeaderLabel(AccountContentUiState.SignedIn("a".repeat(20), AccountDetailsUiState.Loading, BalanceUiStatus.Loading)))
        assertEquals(UiText.Raw("b".repeat(19) + "…"), accountHeaderLabel(AccountContentUiState.SignedIn("b".repeat(25), AccountDetailsUiState.Loading, BalanceUiStatus.Loading)))
        assertEquals(UiText.Resource("account.header.signingIn"), accountHeaderLabel(AccountContentUiState.SigningIn))

        fun signedOut(reason: SignOutReason) = accountContentUiState(SessionStatus.SignedOut(reason), AccountDetailsStatus.NotLoaded, null, utc)
        // A sign-out the user asked for shows no notice, and a timed-out sign-in gets its own
        // notice, apart from other sign-in failures.
        assertEquals(AccountContentUiState.SignedOut(null), signedOut(SignOutReason.UserSignedOut))
        assertEquals(AccountContentUiState.SignedOut(SignedOutNotice.SESSION_EXPIRED), signedOut(SignOutReason.SessionExpired))
        assertEquals(AccountContentUiState.SignedOut(SignedOutNotice.SIGN_IN_TIMED_OUT), signedOut(SignOutReason.SignInFailed(AccountFailures.SignInTimedOut("t"))))
        assertEquals(AccountContentUiState.SignedOut(SignedOutNotice.SIGN_IN_FAILED), signedOut(SignOutReason.SignInFailed(AccountFailures.SignInDeclined("d"))))

        // An expired-session notice gives an ERROR badge; with a stored offline token the same
        // state gives WARNING instead.
        val expiredNotice = AccountUiState(signedOut(SignOutReason.SessionExpired))
        assertEquals(ActionBadge.ERROR, accountBadge(expiredNotice))
        val offline = OfflineTokenUiState("ABC1234", StoredOfflineTokenUiState.Valid(UiText.Raw("valid")), OfflineTokenPasteUiState.Idle)
        assertEquals(ActionBadge.WARNING, accountBadge(expiredNotice.copy(offline = offline)))
        // Signing in and never having signed in show no badge.
        assertNull(accountBadge(AccountUiState(AccountContentUiState.SigningIn)))
        assertNull(accountBadge(AccountUiState(signedOut(SignOutReason.NeverSignedIn))))
    }

    @Test
    fun `stored offline token - a trial counts today, other entitlements show their date`() {
        val today = LocalDate.of(2026, 5, 10)
        // A trial that is valid through today counts today as one day left.
        assertEquals(
            StoredOfflineTokenUiState.Valid(UiText.Resource("account.offline.trialLeft", listOf(1L))),
            storedOfflineTokenUiState(OfflineTokenStatus.Valid(OfflineEntitlement.TRIAL, today), today),
        )
        // Takes the first entitlement that is not TRIAL, which shows its end date through the
        // validUntil resource.
        val full = storedOfflineTokenUiState(OfflineTokenStatus.Valid(OfflineEntitlement.entries.first { it != OfflineEntitlement.TRIAL }, today.plusDays(30)), today)
        assertEquals("account.offline.validUntil", ((full as StoredOfflineTokenUiState.Valid).label as UiText.Resource).key)
        assertEquals(StoredOfflineTokenUiState.None, storedOfflineTokenUiState(OfflineTokenStatus.None, today))
    }
}
