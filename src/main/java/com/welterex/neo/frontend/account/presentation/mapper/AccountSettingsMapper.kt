/*
 * Builds the account screen's settings groups from its UI state, using AccountSettingsRows for
 * localized row text and action dispatch. Plan and balance groups need a signed-in state, and the
 * token group needs offline data.
 */
package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountUiState
import com.welterex.neo.platform.facade.workspace.SettingsGroup
import com.welterex.neo.ui.foundation.text.UiText

internal fun accountSettingsGroups(
    state: AccountUiState,
    text: (UiText) -> String,
    onAction: (AccountAction) -> Unit,
): List<SettingsGroup> {
    val rows = AccountSettingsRows(text, onAction)
    val signedIn = state.content as? AccountContentUiState.SignedIn
    // listOfNotNull drops each null group, so an absent section disappears. A balance whose rows
    // come back null also yields no group.
    return listOfNotNull(
        SettingsGroup(rows.res("account.settings.group.account"), rows.account(state.content)),
        signedIn?.let { SettingsGroup(rows.res("account.settings.group.plan"), rows.plan(it.details)) },
        signedIn?.balance?.let { balance ->
            rows.balance(balance)?.let { SettingsGroup(rows.res("account.settings.group.balance"), it) }
        },
        state.offline?.let {
            SettingsGroup(
                rows.res("account.settings.group.token"),
                rows.offline(it, state.offlineGuide),
            )
        },
    )
}
