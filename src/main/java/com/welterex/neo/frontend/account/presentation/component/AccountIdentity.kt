/*
 * Draws one full-width row for a signed-in account: a small user icon, the user name in the
 * theme's info colour, and a sign-out link. The composable keeps no state and does not sign out
 * itself. A click only sends AccountAction.SignOut through the caller's onAction, so whoever owns
 * that callback does the work. A test tag on the row lets UI tests find it.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Tag put on the row; it is internal, so tests in the same module can look it up.
 */
internal const val ACCOUNT_IDENTITY_TEST_TAG = "accountIdentity"

private val ProfileIconSize = 16.dp

/** Identity line with a user icon, the user name and a sign-out link. */
@Composable
fun AccountIdentity(
    content: AccountContentUiState.SignedIn,
    onAction: (AccountAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().testTag(ACCOUNT_IDENTITY_TEST_TAG),
        horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            key = AllIconsKeys.General.User,
            contentDescription = stringResource("action.account"),
            modifier = Modifier.size(ProfileIconSize),
        )
        // weight(1f) gives the name all the width the icon and link leave over, which pushes the
        // link to the row's end.
        Text(
            text = rawText(content.userName),
            modifier = Modifier.weight(1f),
            color = JewelTheme.globalColors.text.info,
        )
        // The label comes from a resource key, while the user name above is passed through rawText
        // as data.
        Link(
            text = stringResource("account.signOut"),
            onClick = { onAction(AccountAction.SignOut) },
        )
    }
}
