/*
 * Sealed set of plan-step actions. control is nullable only so that Account, which wraps an
 * AccountAction, can carry none, so handlers reading control must allow for null.
 */
package com.welterex.neo.frontend.onboarding.presentation.action

import com.welterex.neo.account.PlanId
import com.welterex.neo.frontend.account.presentation.action.AccountAction

/** Действие шага «Тариф». [control] — identity; действие несёт данные (план). [Account] — управление
 * аккаунтом, без [control]. */
public sealed class PlanStepAction(public val control: String?) {
    /**
     * Every SelectPlan reports SELECT_PLAN whatever its id, so the chosen plan comes from id.
     * Data-class equality compares id.
     */
    public data class SelectPlan(public val id: PlanId) : PlanStepAction(OnboardingControls.SELECT_PLAN)
    public data object ChangePlan : PlanStepAction(OnboardingControls.CHANGE_PLAN)
    public data object ComparePlans : PlanStepAction(OnboardingControls.COMPARE_PLANS)
    public data object Pay : PlanStepAction(OnboardingControls.PAY)
    public data object RefreshPayment : PlanStepAction(OnboardingControls.REFRESH_PAYMENT)
    /**
     * Same NEXT id as AccountStepAction.Continue.
     */
    public data object Continue : PlanStepAction(OnboardingControls.NEXT)
    /** Управление аккаунтом → [AccountAction]. */
    public data class Account(public val action: AccountAction) : PlanStepAction(null)
}
