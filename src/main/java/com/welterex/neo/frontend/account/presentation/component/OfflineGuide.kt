/*
 * Renders the offline-token part of the account panel. It shows a status row with a description,
 * the stored token, and a plans or setup link, followed by three setup steps: copy the machine
 * code, get a token, and paste it. Every user choice leaves as an AccountAction through onAction,
 * and the only local state is the token text field and the id of its latest edit. OfflineGuide
 * decides whether the steps appear from the guide state. OfflineTokenEntry shows the steps alone
 * and adds the stored-token row. Removing a token always goes through DeleteWithConfirmation
 * before RemoveOfflineToken is sent.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.OfflineGuideUiState
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenPasteUiState
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenUiState
import com.welterex.neo.frontend.account.presentation.state.StoredOfflineTokenUiState
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.button.DeleteWithConfirmation
import com.welterex.neo.ui.foundation.disclosure.ExpandingVisibility
import com.welterex.neo.ui.foundation.guide.CodeBlock
import com.welterex.neo.ui.foundation.guide.SetupStep
import com.welterex.neo.ui.foundation.guide.SetupSteps
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ExternalLink
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import java.util.UUID

/** Complete offline row plus the gated token setup details. */
@Composable
fun OfflineGuide(
    state: OfflineTokenUiState,
    guide: OfflineGuideUiState?,
    onAction: (AccountAction) -> Unit,
) {
    AccountPanelSection(
        title = stringResource("account.section.offline"),
        modifier = Modifier.testTag("accountSection.offline"),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.IconTextGap),
            verticalAlignment = Alignment.Top,
        ) {
            AccountIconCircle(icon = AllIconsKeys.Nodes.Desktop, contentDescription = null)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The wording depends on the guide state, so a locked guide explains which plans
                // unlock the feature in place of the normal description.
                Text(description(guide).asString(), color = JewelTheme.globalColors.text.info)
                StoredTokenLine(state.token)
                // Locked leads out to the plan comparison, and Available toggles the steps below
                // with a label matching guide.expanded. Null shows no link because the steps are
                // then always visible.
                when (guide) {
                    is OfflineGuideUiState.Locked ->
                        ExternalLink(
                            text = stringResource("account.offline.seePlans"),
                            onClick = { onAction(AccountAction.ComparePlans()) },
                        )

                    is OfflineGuideUiState.Available ->
                        ExternalLink(
                            text =
                                stringResource(
                                    if (guide.expanded) {
                                        "account.offline.hideSetup"
                                    } else {
                                        "account.offline.setUp"
                                    },
                                ),
                            onClick = { onAction(AccountAction.ToggleOfflineGuide) },
                        )

                    null -> Unit
                }
            }
            // Remove appears for any stored token, Valid or Rejected, so a rejected token can
            // still be cleared from this row.
            if (state.token != StoredOfflineTokenUiState.None) {
                RemoveToken(onAction, RemoveTokenLink)
            }
        }
        // Locked hides the steps entirely, Available collapses them behind the toggle, and null
        // shows them outright. storedToken is false in each case because the row above already
        // shows the stored token and its Remove link.
        when (guide) {
            is OfflineGuideUiState.Available ->
                ExpandingVisibility(visible = guide.expanded) {
                    TokenSteps(state, storedToken = false, onAction)
                }

            null -> TokenSteps(state, storedToken = false, onAction)
            is OfflineGuideUiState.Locked -> Unit
        }
    }
}

/**
 * For eligiblePlans ["A", "B"] the resource receives the single argument "A, B". An empty list
 * switches to the no-plans resource, which takes no arguments.
 */
private fun description(guide: OfflineGuideUiState?): UiText = when (guide) {
    is OfflineGuideUiState.Locked ->
        if (guide.eligiblePlans.isEmpty()) {
            UiText.Resource("account.offline.lockedNoPlans")
        } else {
            UiText.Resource(
                "account.offline.lockedPlans",
                listOf(guide.eligiblePlans.joinToString(", ")),
            )
        }

    is OfflineGuideUiState.Available, null -> UiText.Resource("account.offline.description")
}

@Composable
private fun StoredTokenLine(token: StoredOfflineTokenUiState) {
    // None draws nothing, so the row only gains a line when a token is on file.
    when (token) {
        is StoredOfflineTokenUiState.Valid ->
            Text(token.label.asString(), color = JewelTheme.globalColors.text.info)

        is StoredOfflineTokenUiState.Rejected -> QuietLine(token.message.asString(), Severity.Error)
        StoredOfflineTokenUiState.None -> Unit
    }
}

/** The token setup steps alone, without the plan-coverage entry above them. */
@Composable
fun OfflineTokenEntry(state: OfflineTokenUiState, onAction: (AccountAction) -> Unit) {
    // Passing true makes step three end with the stored token and its Remove control, since this
    // entry has no status row to show them.
    TokenSteps(state, storedToken = true, onAction)
}

@Composable
private fun TokenSteps(
    state: OfflineTokenUiState,
    storedToken: Boolean,
    onAction: (AccountAction) -> Unit,
) {
    SetupSteps {
        SetupStep(
            number = 1,
            title = stringResource("account.offline.step.copyCode"),
            done = state.codeCopied,
        ) {
            CodeBlock(
                code = state.machineCode,
                onCopy = { onAction(AccountAction.CopyMachineCode) },
                copyDescription = stringResource("account.offline.copyCode"),
            )
            // The success note follows state.codeCopied, which also marks step one done.
            if (state.codeCopied) {
                QuietLine(stringResource("account.offline.copied"), Severity.Success)
            }
        }
        // Step two has no done flag or body; it only tells the user where to get a token.
        SetupStep(
            number = 2,
            title = stringResource("account.offline.step.getToken"),
            detail = stringResource("account.offline.step.getTokenDetail"),
        )
        TokenInput(state, onAction, storedToken)
    }
}

/**
 * The box is stateful so each change carries an edit id; a clear the paste action
 * earns later must never wipe text typed after it.
 */
@Composable
private fun TokenInput(
    state: OfflineTokenUiState,
    onAction: (AccountAction) -> Unit,
    storedToken: Boolean,
) {
    // The text lives here rather than in state, so typing never waits on a round trip through
    // onAction.
    var text by remember { mutableStateOf(TextFieldValue()) }
    // This holds the id of the most recent change sent; it stays null until the user first edits
    // the box.
    var editId by remember { mutableStateOf<UUID?>(null) }
    // This runs each time state.paste changes and clears the box only when Applied carries the id
    // of the latest edit. For example, paste edit A, then type more as edit B: an Applied for A
    // arrives, A differs from B, and the typed text stays. A null id never matches, even when
    // editId is also null.
    LaunchedEffect(state.paste) {
        val applied = state.paste as? OfflineTokenPasteUiState.Applied
        if (applied?.editId != null && applied.editId == editId) text = TextFieldValue()
    }
    SetupStep(
        number = 3,
        title = stringResource("account.offline.step.paste"),
        done = state.paste is OfflineTokenPasteUiState.Applied,
    ) {
        TextField(
            value = text,
            onValueChange = { input ->
                val contentChanged = input.text != text.text
                text = input
                if (contentChanged) {
                    val id = UUID.randomUUID()
                    editId = id
                    onAction(AccountAction.PasteOfflineToken(input.text, id))
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("offlineGuide.token"),
            placeholder = { Text(stringResource("account.offline.tokenPlaceholder")) },
        )
        // The result line tracks state.paste. Rejected and Applied share one test tag because only
        // one of them can show at a time.
        when (val paste = state.paste) {
            OfflineTokenPasteUiState.Verifying ->
                ShimmerText(stringResource("account.offline.checking"))

            is OfflineTokenPasteUiState.Rejected ->
                QuietLine(
                    paste.message.asString(),
                    Severity.Error,
                    modifier = Modifier.testTag("offlineGuide.result"),
                )

            is OfflineTokenPasteUiState.Applied ->
                QuietLine(
                    stringResource("account.offline.accepted"),
                    Severity.Success,
                    modifier = Modifier.testTag("offlineGuide.result"),
                )

            OfflineTokenPasteUiState.Idle -> Unit
        }
        // Only OfflineTokenEntry passes true, which keeps the stored token from appearing twice
        // inside OfflineGuide.
        if (storedToken) StoredToken(state.token, onAction)
    }
}

/** A token already on file, shown beside its Remove control. */
@Composable
private fun StoredToken(token: StoredOfflineTokenUiState, onAction: (AccountAction) -> Unit) {
    // Returning early for None keeps an empty row with a lone Remove link from being drawn.
    if (token == StoredOfflineTokenUiState.None) return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        when (token) {
            is StoredOfflineTokenUiState.Valid ->
                AccountValue(token.label.asString(), Modifier.weight(1f))

            is StoredOfflineTokenUiState.Rejected ->
                QuietLine(token.message.asString(), Severity.Error, Modifier.weight(1f))

            StoredOfflineTokenUiState.None -> Unit
        }
        // The Remove link sits beside the label or error and keeps its own width, because the text
        // takes the weighted space.
        RemoveToken(onAction, RemoveTokenLink)
    }
}

@Composable
private fun RemoveToken(
    onAction: (AccountAction) -> Unit,
    control: @Composable (onClick: () -> Unit) -> Unit,
) {
    // The caller supplies only how the trigger looks. The remove action is sent solely through
    // onConfirm, so every Remove control shares the same confirmation step.
    DeleteWithConfirmation(
        onConfirm = { onAction(AccountAction.RemoveOfflineToken) },
        trigger = control,
    )
}
