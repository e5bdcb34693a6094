/*
 * Builds the account panel's title-bar UiAction from the account container's view model, with a
 * label lambda that resolves the localized text through the language store each time it is
 * invoked.
 */
package com.welterex.neo.frontend.account.presentation.ui

import com.welterex.neo.frontend.account.AccountContainer
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.ActionIcon
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The account panel's title-bar action: the account glyph, marked as working
 * while a sign-in is in flight. Clicking it calls [openAccount].
 */
fun accountTitleAction(
    account: AccountContainer,
    languages: UiLanguageStore,
    openAccount: () -> Unit,
): UiAction {
    // isBusy takes whatever isSigningIn() returns when the action is built, while badge passes a
    // function reference that UiAction can call later.
    val viewModel = account.viewModel
    return UiAction(
        text = { languages.resolve(UiText.Resource("action.account")) },
        label = { languages.resolve(viewModel.headerLabel()) },
        icon = ActionIcon.Platform.ACCOUNT,
        isBusy = viewModel.isSigningIn(),
        badge = viewModel::badge,
        onPerform = openAccount,
    )
}
