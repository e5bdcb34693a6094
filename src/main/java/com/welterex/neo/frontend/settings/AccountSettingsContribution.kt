/*
 * Registers the account settings page under a fixed id, and returns a callback that opens that
 * same page; sharing the constant keeps the two in step.
 */
package com.welterex.neo.frontend.settings

import com.welterex.neo.frontend.account.AccountContainer
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.WorkspaceContext

const val ACCOUNT_SETTINGS_PAGE_ID = "account"

fun WorkspaceContext.contributeAccountSettings(account: AccountContainer, languages: UiLanguageStore) {
    ui.settingsPage(account.viewModel.settingsPage(ACCOUNT_SETTINGS_PAGE_ID, languages))
}

fun WorkspaceContext.openAccountSettings(): () -> Unit = { ui.showSettingsPage(ACCOUNT_SETTINGS_PAGE_ID) }
