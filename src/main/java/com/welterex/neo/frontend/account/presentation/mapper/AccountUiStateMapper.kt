/*
 * Turns account domain state (session, account details, subscription, offline token and send
 * blocks) into UI state and translatable text for the account screen and its header action.
 * accountContentUiState is the entry point. It picks a content variant from the session, and for a
 * signed-in user it derives both details and balance from the same AccountDetailsStatus through
 * matching whens, so a loading or failed status looks the same in both. Dates go to string
 * resources as java.util.Date arguments, set at the start of the day in the system zone. Instants
 * are first placed on a calendar date in the zone the caller passes. Every function is pure and
 * shares no state.
 */
package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.account.AccountDetails
import com.welterex.neo.account.AccountDetailsStatus
import com.welterex.neo.account.OfflineEntitlement
import com.welterex.neo.account.OfflineTokenRejection
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.SendBlockReason
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignOutReason
import com.welterex.neo.account.Subscription
import com.welterex.neo.account.SubscriptionStatus
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountDetailsUiState
import com.welterex.neo.frontend.account.presentation.state.AccountUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceLine
import com.welterex.neo.frontend.account.presentation.state.BalanceUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceUiStatus
import com.welterex.neo.frontend.account.presentation.state.SignedOutNotice
import com.welterex.neo.frontend.account.presentation.state.StoredOfflineTokenUiState
import com.welterex.neo.platform.facade.workspace.ActionBadge
import com.welterex.neo.ui.foundation.text.UiText

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date

import kotlin.time.Instant
import kotlin.time.toJavaInstant

import kotlinx.collections.immutable.toImmutableList

/** A date as an argument for a translated string, at the start of its day in the system zone. */
private fun dateArgument(date: LocalDate): Date =
    Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant())

/** An instant as a date argument, taken as the date it falls on in the given zone. */
private fun dateArgument(instant: Instant, zone: ZoneId): Date = dateArgument(instant.toJavaInstant().atZone(zone).toLocalDate())

/**
 * The subscription's status, with the date it runs until where there is one.
 */
private fun statusLabel(subscription: Subscription, zone: ZoneId): UiText {
    // This is null when the subscription has no expiry. Only the active, paid and trial labels use
    // it; expired and unknown ignore it.
    val until = subscription.expiresAt?.let { dateArgument(it, zone) }

    return when (subscription.status) {
        // ACTIVE and PAID share labels, each with a dated form and an undated fallback.
        SubscriptionStatus.ACTIVE, SubscriptionStatus.PAID ->
            if (until != null) UiText.Resource("account.plan.status.activeUntil", listOf(until))
            else UiText.Resource("account.plan.status.active")
        SubscriptionStatus.TRIAL ->
            if (until != null) UiText.Resource("account.plan.status.trialUntil", listOf(until))
            else UiText.Resource("account.plan.status.trial")
        SubscriptionStatus.EXPIRED -> UiText.Resource("account.plan.status.expired")
        SubscriptionStatus.UNKNOWN -> UiText.Resource("account.plan.status.unknown")
    }
}

/**
 * The account action's label: the user name, shortened to fit, or what sign-in is doing.
 */
internal fun accountHeaderLabel(content: AccountContentUiState): UiText = when (content) {
    is AccountContentUiState.SignedOut -> UiText.Resource("account.header.signIn")
    // SigningIn is matched by equality because it is a single object, unlike the other two
    // variants.
    AccountContentUiState.SigningIn -> UiText.Resource("account.header.signingIn")
    is AccountContentUiState.SignedIn ->
        if (content.userName.length <= HEADER_LABEL_MAX_LENGTH) {
            UiText.Raw(content.userName)
        } else {
            // Taking one character fewer than the limit leaves room for the ellipsis, so the label
            // never exceeds 20 characters. A 25-character name becomes its first 19 characters
            // plus "…". A name of exactly 20 is shown whole. Length counts UTF-16 units.
            UiText.Raw(content.userName.take(HEADER_LABEL_MAX_LENGTH - 1) + "…")
        }
}

// Longest user name shown in the header before it is cut short.
private const val HEADER_LABEL_MAX_LENGTH = 20

/**
 * The badge on the account action, telling the sign-in state at a glance.
 */
internal fun accountBadge(state: AccountUiState): ActionBadge? = when (val content = state.content) {
    is AccountContentUiState.SignedIn -> ActionBadge.SUCCESS
    // There is no badge while sign-in is in progress.
    AccountContentUiState.SigningIn -> null
    is AccountContentUiState.SignedOut -> when {
        // The order matters: a valid stored offline token gives a warning even when a sign-out
        // notice exists, so the warning wins over the error. A null offline state falls through to
        // the notice check.
        state.offline?.token is StoredOfflineTokenUiState.Valid -> ActionBadge.WARNING
        content.notice != null -> ActionBadge.ERROR
        else -> null
    }
}

/**
 * The plan name shown when no plan title is known.
 */
internal val NO_PLAN_NAME: UiText.Resource = UiText.Resource("account.plan.none")

/**
 * The account content for the session, with the details and balance of a signed-in user.
 */
internal fun accountContentUiState(
    session: SessionStatus,
    details: AccountDetailsStatus,
    planTitle: String?,
    zone: ZoneId,
): AccountContentUiState = when (session) {
    is SessionStatus.SignedOut -> AccountContentUiState.SignedOut(noticeOf(session.reason))
    is SessionStatus.SigningIn -> AccountContentUiState.SigningIn
    is SessionStatus.SignedIn -> AccountContentUiState.SignedIn(
        userName = session.user.displayName,
        details = detailsUiState(details, planTitle, zone),
        balance = balanceUiStatus(details, zone),
    )
}

/**
 * The notice shown after signing out. Only a sign-out the user did not ask for gets one.
 */
private fun noticeOf(reason: SignOutReason): SignedOutNotice? = when (reason) {
    // Nothing happened; or the user asked for it.
    SignOutReason.NeverSignedIn, SignOutReason.UserSignedOut -> null
    SignOutReason.SessionExpired -> SignedOutNotice.SESSION_EXPIRED
    // A timeout is told apart from other sign-in failures.
    is SignOutReason.SignInFailed ->
        if (reason.failure is AccountFailures.SignInTimedOut) SignedOutNotice.SIGN_IN_TIMED_OUT
        else SignedOutNotice.SIGN_IN_FAILED
}

/**
 * Not-loaded and loading both map to Loading. Loaded, reloading and stale all show the last values
 * and differ only in the two flags passed to shown.
 */
private fun detailsUiState(details: AccountDetailsStatus, planTitle: String?, zone: ZoneId): AccountDetailsUiState =
    when (details) {
        AccountDetailsStatus.NotLoaded, AccountDetailsStatus.Loading -> AccountDetailsUiState.Loading
        is AccountDetailsStatus.Failed -> AccountDetailsUiState.Unavailable
        is AccountDetailsStatus.Loaded -> shown(details.details, planTitle, refreshing = false, stale = false, zone)
        // The old values stay on the screen while reloading.
        is AccountDetailsStatus.Reloading -> shown(details.details, planTitle, refreshing = true, stale = false, zone)
        // The old values stay on the screen, flagged as stale.
        is AccountDetailsStatus.Stale -> shown(details.details, planTitle, refreshing = false, stale = true, zone)
    }

/**
 * The plan title comes from the caller, not from the details. A null title falls back to
 * NO_PLAN_NAME, and a missing subscription leaves the status null.
 */
private fun shown(
    details: AccountDetails,
    planTitle: String?,
    refreshing: Boolean,
    stale: Boolean,
    zone: ZoneId,
): AccountDetailsUiState.Shown = AccountDetailsUiState.Shown(
    planName = planTitle?.let(UiText::Raw) ?: NO_PLAN_NAME,
    statusLabel = details.subscription?.let { subscription -> statusLabel(subscription, zone) },
    stale = stale,
    reloading = refreshing,
)

/**
 * The balance for the account details' status.
 */
private fun balanceUiStatus(details: AccountDetailsStatus, zone: ZoneId): BalanceUiStatus = when (details) {
    // This mirrors detailsUiState. A stale status yields a plain Loaded balance, since only the
    // details carry the stale flag.
    AccountDetailsStatus.NotLoaded, AccountDetailsStatus.Loading -> BalanceUiStatus.Loading
    // Failed account doesn't have balance
    is AccountDetailsStatus.Failed -> BalanceUiStatus.Unavailable
    is AccountDetailsStatus.Loaded -> balanceOf(details.details, refreshing = false, zone)
    is AccountDetailsStatus.Reloading -> balanceOf(details.details, refreshing = true, zone)
    is AccountDetailsStatus.Stale -> balanceOf(details.details, refreshing = false, zone)
}

/**
 * The subscription balance is shown as its remaining percent when there is one, and as a
 * line otherwise; the flex balance is always a line.
 */
private fun balanceOf(details: AccountDetails, refreshing: Boolean, zone: ZoneId): BalanceUiStatus {
    // The remaining percent is kept only when a subscription balance exists. If the remaining
    // value is present but the subscription balance is null, this gives null.
    val remainingPercent = details.subscriptionRemaining.takeIf { details.subscriptionBalance != null }?.percent
    // The subscription balance becomes a line only when there is no percent, so it never shows
    // twice. The flex balance is added whenever present. For example, a subscription balance with
    // a percent and no flex balance gives an empty list and a set percent.
    val lines = listOfNotNull(
        details.subscriptionBalance.takeIf { remainingPercent == null }?.let(::BalanceLine),
        details.flexBalance?.let(::BalanceLine),
    )
    // Absent means nothing at all to show. A reset date alone never makes a balance.
    if (lines.isEmpty() && remainingPercent == null) return BalanceUiStatus.Absent
    // The date on which the subscription period starts over.
    val resets = details.subscription?.periodEndsAt
        ?.let { balanceInstant -> UiText.Resource("account.balance.resets", listOf(dateArgument(balanceInstant, zone))) }
    // The lines are copied into an immutable list for the UI state.
    val balance = BalanceUiState(lines = lines.toImmutableList(), remainingPercent = remainingPercent, resetsOn = resets)
    // Refreshing wraps the same balance, so the values stay visible during a reload.
    return if (refreshing) BalanceUiStatus.Refreshing(balance) else BalanceUiStatus.Loaded(balance)
}

/**
 * The stored offline token as the user sees it: none, valid with its label, or rejected with the reason.
 */
internal fun storedOfflineTokenUiState(status: OfflineTokenStatus, today: LocalDate): StoredOfflineTokenUiState = when (status) {
    OfflineTokenStatus.None -> StoredOfflineTokenUiState.None
    is OfflineTokenStatus.Valid -> StoredOfflineTokenUiState.Valid(validLabel(status, today))
    is OfflineTokenStatus.Rejected -> StoredOfflineTokenUiState.Rejected(rejectionMessage(status.reason))
}

/**
 * A valid token's label: the date it is valid until, or the days left of a trial.
 */
private fun validLabel(status: OfflineTokenStatus.Valid, today: LocalDate): UiText {
    // A trial counts the days that remain, today included.
    if (status.entitlement == OfflineEntitlement.TRIAL) {
        // The count includes both ends. A trial expiring today gives 0 + 1 = 1 day, one expiring
        // tomorrow gives 2, and one that expired yesterday gives 0.
        val remainingDays = ChronoUnit.DAYS.between(today, status.expiresOn) + 1
        return UiText.Resource("account.offline.trialLeft", listOf(remainingDays))
    }
    // Any entitlement other than a trial shows its expiry date, set at the start of that day in
    // the system zone.
    return UiText.Resource("account.offline.validUntil", listOf(dateArgument(status.expiresOn)))
}

/**
 * Why a stored offline token was rejected, as the user will read it.
 */
fun rejectionMessage(reason: OfflineTokenRejection): UiText = when (reason) {
    // Each rejection reason has its own resource key. Because this when is an exhaustive
    // expression over the enum, a new reason will not compile until it is mapped here.
    OfflineTokenRejection.MALFORMED -> UiText.Resource("account.offline.rejected.malformed")
    OfflineTokenRejection.FORGED -> UiText.Resource("account.offline.rejected.forged")
    OfflineTokenRejection.OTHER_MACHINE -> UiText.Resource("account.offline.rejected.otherMachine")
    OfflineTokenRejection.EXPIRED -> UiText.Resource("account.offline.rejected.expired")
}

/**
 * Why a send was turned away, as the user will read it.
 */
internal fun blockedSendMessage(reason: SendBlockReason): UiText = when (reason) {
    // As with rejections, every block reason maps to its own key, and the exhaustive when forces
    // any new reason to be handled.
    SendBlockReason.SIGN_IN_REQUIRED -> UiText.Resource("account.sendBlocked.signInRequired")
    SendBlockReason.SIGNED_OUT -> UiText.Resource("account.sendBlocked.signedOut")
    SendBlockReason.OFFLINE_TOKEN_EXPIRED -> UiText.Resource("account.sendBlocked.offlineTokenExpired")
    SendBlockReason.OFFLINE_MODE_REQUIRED -> UiText.Resource("account.sendBlocked.offlineModeRequired")
}
