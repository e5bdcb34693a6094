/*
 * Renders the Account sheet panel from an AccountUiState and sends user actions back to an
 * AccountViewModel. Each public entry point collects the view model's state and passes it, with a
 * dispatch sink, to a stateless renderer. The panel content chooses between the signed-in sections
 * and a sign-in card based on the kind of content. The session-expired notice follows the same
 * split, and its wrapper opens the panel before dispatching a sign-in. accountSheet mounts the
 * panel as an overlay for PanelRoute.Account that slides from the top edge, capped at a maximum
 * height.
 */
package com.welterex.neo.frontend.account.presentation.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag

import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.component.AccountPanelSection
import com.welterex.neo.frontend.account.presentation.component.BalanceSection
import com.welterex.neo.frontend.account.presentation.component.OfflineGuide
import com.welterex.neo.frontend.account.presentation.component.PlanSection
import com.welterex.neo.frontend.account.presentation.component.SignInSection
import com.welterex.neo.frontend.account.presentation.component.UserSection
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceUiStatus
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.frontend.account.presentation.viewmodel.AccountViewModel
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.disclosure.OpenEdge
import com.welterex.neo.ui.foundation.disclosure.OverlayHostScope
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.stringResource

import androidx.compose.foundation.layout.ColumnScope

import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Link

/** Stable test tag for the Account sheet panel. */
const val ACCOUNT_PANEL_TEST_TAG = "accountPanel"

/**
 * The Account panel content: a sign-in card when signed out, otherwise the signed-in user
 * section, the balance section (when a balance is present) and the plan section, plus the
 * offline guide when offline state is available. The ViewModel [viewModel] supplies
 * [AccountUiState]; actions are dispatched back to it.
 */
@Composable
fun AccountPanel(viewModel: AccountViewModel) {
    // collectAsState with no initial value is the StateFlow overload, so uiState is a StateFlow
    // and each emission recomposes from this point.
    val state by viewModel.uiState.collectAsState()
    // The bound method reference makes dispatch the one sink for every action the content emits.
    AccountPanelContent(state, viewModel::dispatch)
}

/**
 * Stateless variant of [AccountPanel]: renders from a [state] value and emits [AccountAction]s
 * via [onAction].
 */
@Composable
fun AccountPanelContent(state: AccountUiState, onAction: (AccountAction) -> Unit) {
    // The panel requests keyboard focus once when it is first composed.
    val focus = remember { FocusRequester() }
    // The Unit key never changes, so the focus request runs only when the panel enters composition
    // and not on recompositions. It relies on the focusRequester modifier below being attached in
    // the same composition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // focusRequester comes before focusable so that the requester targets this focusable node. The
    // padding follows, so it sits inside the focus target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .focusable()
            .padding(vertical = AccountPanelDefaults.SectionVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(AccountPanelDefaults.SectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // The safe cast gives null for every non-SignedIn content variant, and that null selects
        // the sign-in branch below.
        val signedIn = state.content as? AccountContentUiState.SignedIn
        if (signedIn != null) {
            UserSection(signedIn, onAction)
            SectionDivider()
            // The balance section and its trailing divider are skipped together when the balance
            // is Absent. This leaves one divider between the user and plan sections.
            if (signedIn.balance != BalanceUiStatus.Absent) {
                BalanceSection(signedIn.balance, onAction)
                SectionDivider()
            }
            // The plan section receives the whole state rather than only the signed-in content.
            PlanSection(state, onAction)
        } else {
            AccountPanelSection(stringResource("account.section.account")) {
                // Whatever non-SignedIn variant is current is passed through unchanged for the
                // sign-in card to interpret.
                SignInSection(state.content, onAction)
            }
        }
        // Keyed by the signed-in user name so the offline guide gets fresh composition state
        // whenever the account identity changes.
        key(signedIn?.userName) {
            // A null offline value renders neither the divider nor the guide, in both the
            // signed-in and signed-out branches.
            state.offline?.let { offline ->
                SectionDivider()
                // The guide gets the offline value together with the separate offlineGuide state
                // from the same snapshot.
                OfflineGuide(offline, state.offlineGuide, onAction)
            }
        }
    }
}

/** Full-width horizontal divider between the Account panel's sections. */
@Composable
private fun SectionDivider() {
    // Every section divider shares this one test tag, so tests find them as a group rather than
    // one by one.
    Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth().testTag("accountSection.divider"),
    )
}

/**
 * The session-expired notice: shown while the account state carries
 * [AccountUiState.sessionExpiredNotice], with a "Sign in" link that also opens the Account panel
 * via [openAccount] and a dismiss link. Renders nothing when no notice is pending.
 */
@Composable
fun SessionExpiredNotice(viewModel: AccountViewModel, openAccount: () -> Unit) {
    // This collection is separate from the panel's, so the notice tracks the state even when the
    // panel itself is not composed.
    val state by viewModel.uiState.collectAsState()
    // When the flag is false, nothing is composed and no space is taken.
    if (state.sessionExpiredNotice) {
        // The single onAction argument resolves to the private overload below. openAccount runs
        // before dispatch only for the sign-in action. The dismiss action is only dispatched.
        SessionExpiredNotice(onAction = { action ->
            // Signing in after expiry also opens the Account panel before dispatching.
            if (action == AccountAction.SignInAfterSessionExpired) openAccount()
            viewModel.dispatch(action)
        })
    }
}

/**
 * Renders the session-expired notice presentation from an [onAction] sink: a warning
 * [QuietLine] with a [AccountAction.SignInAfterSessionExpired] "Sign in" link and a
 * [AccountAction.DismissSessionExpired] dismiss link beneath.
 */
@Composable
private fun SessionExpiredNotice(onAction: (AccountAction) -> Unit) {
    // Both paddings apply: horizontal insets first, then bottom space equal to the row spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AccountPanelDefaults.NoticeHorizontalPadding)
            .padding(bottom = AccountPanelDefaults.RowSpacing),
        verticalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing),
    ) {
        // The notice text uses Warning severity to set it apart from neutral quiet lines.
        QuietLine(text = stringResource("account.sessionExpired.notice"), severity = Severity.Warning)
        Row(
            horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // This link emits SignInAfterSessionExpired, which the public wrapper turns into
            // opening the panel followed by dispatch.
            Link(
                text = stringResource("account.header.signIn"), onClick = { onAction(AccountAction.SignInAfterSessionExpired) },
            )
            // Dismiss goes straight to the sink without opening the panel.
            Link(
                text = stringResource("account.sessionExpired.dismiss"),
                onClick = { onAction(AccountAction.DismissSessionExpired) },
            )
        }
    }
}

/** Registers the Account panel as a top-edge overlay sheet rendering [content]. */
internal fun OverlayHostScope<PanelRoute>.accountSheet(content: @Composable ColumnScope.() -> Unit) = overlay(
    destination = PanelRoute.Account,
    edge = OpenEdge.Top,
    testTag = ACCOUNT_PANEL_TEST_TAG,
    maxHeight = AccountPanelDefaults.MaxHeight,
    content = content,
)
