/*
 * Renders the account panel's sign-in block from the current account state and forwards every user
 * choice to the caller as an AccountAction through onAction. InfoSection frames the block: its
 * text and caption depend on whether sign-in is in progress, and its body picks controls by state.
 * While signing in, the body offers cancel and link-copying; when signed out, it shows an optional
 * error line followed by the sign-in action. Callers may replace the prompt text or the action,
 * and the default action sends AccountAction.SignIn.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.SignedOutNotice
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.button.CopyButton
import com.welterex.neo.ui.foundation.section.InfoSection
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text

@Composable
fun SignInSection(
    content: AccountContentUiState,
    onAction: (AccountAction) -> Unit,
    signedOutText: String? = stringResource("account.signIn.prompt"),
    signedOutAction: @Composable () -> Unit = {
        DefaultButton(
            onClick = { onAction(AccountAction.SignIn) },
            content = { SignInButtonContent() },
        )
    },
) {
    // While waiting for sign-in the prompt text is hidden and the waiting caption is shown instead.
    InfoSection(
        title = null,
        text = signedOutText.takeUnless { content is AccountContentUiState.SigningIn },
        modifier = Modifier.testTag("accountSection.user"),
        progress = if (content is AccountContentUiState.SigningIn) stringResource("account.signIn.waiting") else null,
    ) {
        // The body stays empty for SignedIn.
        when (content) {
            is AccountContentUiState.SignedIn -> Unit
            // SigningIn is matched by equality rather than a type check.
            AccountContentUiState.SigningIn -> Row(
                horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.SectionSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                Link(
                    text = stringResource("account.signIn.cancel"),
                    onClick = { onAction(AccountAction.CancelSignIn) },
                )
                // The same resource string labels both this text and the copy button.
                Text(stringResource("account.signIn.copyLink"))
                // Only CopyLoginLink is sent here, so the clipboard work is left to whatever
                // handles onAction.
                CopyButton({ onAction(AccountAction.CopyLoginLink) }, stringResource("account.signIn.copyLink"))
            }

            is AccountContentUiState.SignedOut -> {
                // Only failure notices get a state line above the sign-in action.
                content.notice?.let { notice ->
                    QuietLine(
                        stringResource(
                            when (notice) {
                                // Every SignedOutNotice needs its own key here because the when is
                                // used as a value, so adding a notice constant means adding a
                                // branch.
                                SignedOutNotice.SESSION_EXPIRED -> "account.signIn.sessionExpired"
                                SignedOutNotice.SIGN_IN_TIMED_OUT -> "account.signIn.timedOut"
                                SignedOutNotice.SIGN_IN_FAILED -> "account.signIn.failed"
                            },
                        ),
                        severity = Severity.Error,
                    )
                }
                // The action is drawn in every signed-out case, below the notice line when one is
                // present.
                signedOutAction()
            }
        }
    }
}
