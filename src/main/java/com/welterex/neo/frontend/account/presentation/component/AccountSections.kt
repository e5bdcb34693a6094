/*
 * Renders the User and Plan sections of the account panel from UI state, turning every click into
 * an AccountAction passed to one onAction callback. UserSection shows the account name, the
 * cabinet links and sign-out, with a header refresh button whose label, spinner and error flag are
 * derived from the details state. PlanSection reads both the details state and the plans catalog
 * status. It stacks loading, failure and stale notices, then picks the catalog's current-plan card
 * or the plain plan name. Both sections draw only signed-in content.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountDetailsUiState
import com.welterex.neo.frontend.account.presentation.state.AccountUiState
import com.welterex.neo.frontend.account.presentation.state.PlanBadge
import com.welterex.neo.frontend.account.presentation.state.PlansUiStatus
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.button.PanelRefreshButton
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.ExternalLink
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Fixed height for the vertical divider between the two cabinet links, so it stays short beside
 * the link text.
 */
private val LinkSeparatorHeight: Dp = 12.dp

/**
 * Internal rather than private so tests in the module can look up the same tag that is passed to
 * PanelRefreshButton.
 */
internal const val ACCOUNT_REFRESH_SPINNER_TEST_TAG = "accountRefreshSpinner"

/**
 * User section body: the user icon, the account name with the cabinet
 * actions below it, and the Sign-out link.
 */
@Composable
internal fun UserSection(
    content: AccountContentUiState.SignedIn,
    onAction: (AccountAction) -> Unit,
) {
    // The header's trailing slot gets the refresh button, driven by the same details value that
    // PlanSection reads for its notices.
    AccountPanelSection(
        title = stringResource("account.section.account"),
        modifier = Modifier.testTag("accountSection.user"),
        trailingContent = { AccountRefreshButton(content.details, onAction) },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.IconTextGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccountIconCircle(
                icon = AllIconsKeys.General.User,
                contentDescription = stringResource("action.account"),
            )
            // The name truncates to one line so the Sign-out link beside it
            // stays on the panel.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = rawText(content.userName),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                CabinetActions(onAction)
            }
            // The click lambda is remembered with onAction as its key, so the same lambda is
            // reused across recompositions and rebuilt only when onAction changes.
            Link(
                text = stringResource("account.signOut"),
                onClick = remember(onAction) { { onAction(AccountAction.SignOut) } },
                modifier = Modifier.testTag("accountSection.signOut"),
            )
        }
    }
}

/**
 * The manual account refresh in the User section header's trailing slot.
 *
 * Shows the checking label while details load or reload, and flags an
 * error while the account is unavailable or the shown details are stale.
 */
@Composable
private fun AccountRefreshButton(
    details: AccountDetailsUiState,
    onAction: (AccountAction) -> Unit,
) {
    // Only Shown carries the reloading and stale flags; for every other details state, shown is
    // null and both safe-call checks come out false.
    val shown = details as? AccountDetailsUiState.Shown
    // Loading, or a Shown that is reloading, counts as checking; Unavailable or a settled Shown
    // does not.
    val checking = details == AccountDetailsUiState.Loading || shown?.reloading == true
    // Checking and error can hold together: a Shown that is both reloading and stale spins and
    // flags an error at once.
    PanelRefreshButton(
        label = stringResource(if (checking) "account.refresh.checking" else "account.refresh"),
        checking = checking,
        failed = details == AccountDetailsUiState.Unavailable || shown?.stale == true,
        onClick = remember(onAction) { { onAction(AccountAction.RefreshAccount) } },
        checkingTestTag = ACCOUNT_REFRESH_SPINNER_TEST_TAG,
    )
}

/** The two cabinet actions as external links, split by a short vertical divider. */
@Composable
private fun CabinetActions(onAction: (AccountAction) -> Unit) {
    // FlowRow lets the second link wrap to a new line when the weighted name column is too narrow
    // for both, instead of clipping it.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.SectionSpacing),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        ExternalLink(
            text = stringResource("account.manage"),
            onClick = remember(onAction) { { onAction(AccountAction.ManageAccount()) } },
            modifier = Modifier.testTag("accountSection.manageAccount"),
        )
        Divider(
            orientation = Orientation.Vertical,
            modifier = Modifier.height(LinkSeparatorHeight),
        )
        ExternalLink(
            text = stringResource("account.buyCredits"),
            onClick = remember(onAction) { { onAction(AccountAction.BuyCredits) } },
            modifier = Modifier.testTag("accountSection.buyCredits"),
        )
    }
}

/**
 * Plan section body: the account's current plan card from the loaded
 * catalog, or else the plan name from the account details, plus a link
 * to compare plans. Loading and failure states show as shimmer and quiet
 * lines.
 */
@Composable
internal fun PlanSection(state: AccountUiState, onAction: (AccountAction) -> Unit) {
    // For any content other than SignedIn the function returns before drawing anything, so not
    // even the section title appears.
    val content = state.content as? AccountContentUiState.SignedIn ?: return
    val shown = content.details as? AccountDetailsUiState.Shown
    // The current plan card comes only from a loaded catalog.
    val loadedCards = (state.plans as? PlansUiStatus.Loaded)?.cards
    // The first card with the Current badge wins; with no such card, or with the catalog not yet
    // Loaded, currentCard is null.
    val currentCard = loadedCards?.firstOrNull { PlanBadge.Current in it.badges }
    // The subtitle exists only for Shown details, and is null while loading or unavailable.
    AccountPanelSection(
        title = stringResource("account.section.plan"),
        modifier = Modifier.testTag("accountSection.plan"),
        trailing = shown?.statusLabel?.asString(),
    ) {
        // Details is one state, so at most one of the Loading, Unavailable and stale notices below
        // can appear.
        if (content.details == AccountDetailsUiState.Loading) {
            ShimmerText(text = stringResource("account.loading"))
        }
        if (content.details == AccountDetailsUiState.Unavailable) {
            QuietLine(text = stringResource("account.loadFailed"), severity = Severity.Error)
        }
        // Stale details stay on screen; the failed refresh is noted quietly.
        if (shown?.stale == true) {
            QuietLine(
                text = stringResource("account.refreshFailed"),
                severity = Severity.Warning,
            )
        }
        // This runs whatever the details state is: with details Loading and plans Loading, two
        // shimmer lines show. Loaded draws nothing here because its card is shown further down.
        when (val plans = state.plans) {
            PlansUiStatus.Loading ->
                ShimmerText(text = stringResource("account.plans.loading"))
            is PlansUiStatus.Loaded -> Unit
            is PlansUiStatus.Failed -> {
                QuietLine(
                    text = plans.message.asString(),
                    severity = Severity.Error,
                    modifier = Modifier.testTag("accountSection.plan.failure"),
                )
            }
        }
        // Prefer the catalog's current card; otherwise fall back to the
        // account's own plan name.
        if (currentCard != null) {
            // With a loaded current card and Shown details, the card is shown and the details'
            // planName is not. When neither exists, only the compare link remains.
            PlanCard(card = currentCard)
        } else if (shown != null) {
            AccountValue(text = shown.planName.asString())
        }
        // The compare link is drawn in every signed-in state, including while details and plans
        // are still loading or have failed.
        ComparePlansLink(
            onClick = remember(onAction) { { onAction(AccountAction.ComparePlans()) } },
            label = stringResource("account.plans.seeAll"),
        )
    }
}
