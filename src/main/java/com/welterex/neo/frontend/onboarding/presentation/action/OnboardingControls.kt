/*
 * Holds the string ids that every onboarding action class passes as control. Editing a value
 * changes the identity reported by every action that references it.
 */
package com.welterex.neo.frontend.onboarding.presentation.action

/**
 * Стабильные text-id элементов управления онбординга.
 */
public object OnboardingControls {
    public const val BACK: String = "onboarding.back"
    public const val RAIL_JUMP: String = "onboarding.railJump"
    /**
     * NEXT is deliberately shared by AccountStepAction.Continue and PlanStepAction.Continue.
     */
    public const val NEXT: String = "onboarding.next"
    public const val RETRY: String = "onboarding.retry"
    public const val SELECT_PLAN: String = "onboarding.selectPlan"
    public const val USE_OFFLINE_TOKEN: String = "onboarding.useOfflineToken"
    public const val USE_ACCOUNT: String = "onboarding.useAccount"
    public const val USE_ANOTHER_ACCOUNT: String = "onboarding.useAnotherAccount"
    public const val CHANGE_PLAN: String = "onboarding.changePlan"
    public const val COMPARE_PLANS: String = "onboarding.comparePlans"
    /**
     * PAY and REFRESH_PAYMENT carry an extra onboarding.primary segment, unlike the other ids.
     */
    public const val PAY: String = "onboarding.primary.pay"
    public const val REFRESH_PAYMENT: String = "onboarding.primary.refresh"
}
