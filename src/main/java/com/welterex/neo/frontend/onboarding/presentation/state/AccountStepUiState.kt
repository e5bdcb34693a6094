package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.frontend.onboarding.presentation.action.AccountStepAction
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The account-access step: title and value text, an optional install note, exactly one
 * [body], the [primary] action and an optional [link].
 */
data class AccountStepUiState(
    val title: UiText,
    val value: UiText,
    /** Optional install note; `null` when none is shown. */
    val install: UiText?,
    val body: AccountBody,
    val primary: StepPrimary<AccountStepAction>,
    val link: StepLink<AccountStepAction>?,
)
