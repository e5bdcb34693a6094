/*
 * Renders the onboarding account step from an AccountStepUiState and sends every user action
 * through a single onAction callback. The shared account components raise AccountAction values,
 * which are wrapped in AccountStepAction.Account before they reach the caller. Step-level actions,
 * such as the primary button, the optional link and switching accounts, are sent directly. The
 * body variant selects exactly one of four things: a warning note, the in-progress sign-in
 * section, the signed-in identity, or offline token entry. InstallProgress and SignedInAs are
 * private helpers drawn only by AccountStep.
 */
package com.welterex.neo.frontend.onboarding.presentation.component

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.component.AccountIconCircle
import com.welterex.neo.frontend.account.presentation.component.OfflineTokenEntry
import com.welterex.neo.frontend.account.presentation.component.SignInSection
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.frontend.onboarding.presentation.action.AccountStepAction
import com.welterex.neo.frontend.onboarding.presentation.state.AccountBody
import com.welterex.neo.frontend.onboarding.presentation.state.AccountStepUiState
import com.welterex.neo.frontend.onboarding.presentation.theme.OnboardingDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.HeadingStyle
import com.welterex.neo.ui.foundation.theme.NeoShapes
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Account step - heading, optional install progress, then the sign-in body (via the shared
 * [SignInSection]) and the step's actions.
 *
 * When signed in the body shows "Signed in as <name> / Use another account" instead of the sign-in
 * content.
 */
@Composable
internal fun AccountStep(
    state: AccountStepUiState,
    onAction: (AccountStepAction) -> Unit,
    mark: @Composable () -> Unit,
) {
    // The wrapper is remembered with onAction as its key. It keeps the same identity across
    // recompositions and is rebuilt only when the caller supplies a new callback, so SignInSection
    // and OfflineTokenEntry are not handed a changed lambda on every pass.
    val onAccount = remember(onAction) { { action: AccountAction -> onAction(AccountStepAction.Account(action)) } }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("onboarding.account"),
        verticalArrangement = Arrangement.spacedBy(OnboardingDefaults.BodySpacing),
    ) {
        // Brand mark above the heading.
        mark()
        Text(text = state.title.asString(), style = HeadingStyle.title)
        Text(text = state.value.asString(), color = JewelTheme.globalColors.text.info)
        // Install progress, when present.
        state.install?.let { InstallProgress(it.asString()) }
        // This when is used as a statement, so a SignedOut body with a null note or an
        // OfflineToken body with a null token draws nothing between the value text and the action
        // row.
        when (val body = state.body) {
            is AccountBody.SignedOut -> body.note?.let { QuietLine(it.asString(), Severity.Warning) }
            // SignInSection always receives the fixed SigningIn content state here, with an empty
            // trailing lambda.
            AccountBody.SigningIn -> SignInSection(AccountContentUiState.SigningIn, onAccount) {}
            is AccountBody.SignedIn -> SignedInAs(body.userName, remember(onAction) { { onAction(AccountStepAction.UseAnotherAccount) } })
            is AccountBody.OfflineToken -> body.token?.let { OfflineTokenEntry(it, onAccount) }
        }
        // Primary button hidden while signing in.
        Row(
            horizontalArrangement = Arrangement.spacedBy(OnboardingDefaults.ActionGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check uses equality with the SigningIn object. While sign-in is in progress, the
            // row holds only the link, if the state has one.
            if (state.body != AccountBody.SigningIn) StepPrimaryButton(state.primary, onAction)
            // The link is part of the remember key, so a new link value rebuilds the handler.
            // Keying on onAction alone would keep sending the previous link's action.
            state.link?.let { link -> Link(link.label.asString(), remember(onAction, link) { { onAction(link.action) } }, Modifier.testTag("onboarding.link")) }
        }
    }
}

@Composable
private fun InstallProgress(label: String) {
    // A full-width row with a bordered medium shape, holding the install label as shimmering text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(OnboardingDefaults.CardBorderWidth, JewelTheme.globalColors.borders.normal, NeoShapes.medium)
            .padding(OnboardingDefaults.InstallPadding)
            .testTag("onboarding.install"),
    ) { ShimmerText(label) }
}

/** Signed-in identity inside the step, with a link to switch accounts. */
@Composable
private fun SignedInAs(userName: String, onUseAnother: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("onboarding.identity"),
        horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.IconTextGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccountIconCircle(AllIconsKeys.General.User, null)
        // weight(1f) gives the text column the width left over after the icon. A long user name is
        // then cut to one ellipsized line instead of widening the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(OnboardingDefaults.IdentitySpacing),
        ) {
            // Both fixed labels are looked up by key through stringResource. Only the user name is
            // shown as raw text.
            Text(stringResource("onboarding.account.signedInAs"), color = JewelTheme.globalColors.text.info)
            Text(rawText(userName), fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Link(stringResource("onboarding.account.useAnotherAccount"), onUseAnother, Modifier.testTag("onboarding.useAnotherAccount"))
        }
    }
}
