/*
 * Models the account step's actions as a sealed set, so a `when` over them must cover every case.
 * Each case except Account takes its control id from OnboardingControls.
 */
package com.welterex.neo.frontend.onboarding.presentation.action

import com.welterex.neo.frontend.account.presentation.action.AccountAction

/** Действие шага «Аккаунт». [control] — стабильный id элемента управления; у [Account] его нет. */
public sealed class AccountStepAction(public val control: String?) {
    public data object UseAccount : AccountStepAction(OnboardingControls.USE_ACCOUNT)
    public data object UseAnotherAccount : AccountStepAction(OnboardingControls.USE_ANOTHER_ACCOUNT)
    /**
     * Continue reuses the shared NEXT id, so its control equals PlanStepAction.Continue's. Code
     * keyed only on the id cannot tell the two steps apart.
     */
    public data object Continue : AccountStepAction(OnboardingControls.NEXT)
    public data object UseOfflineToken : AccountStepAction(OnboardingControls.USE_OFFLINE_TOKEN)
    /** Управление аккаунтом → [AccountAction]. */
    public data class Account(public val action: AccountAction) : AccountStepAction(null)
}
