package com.welterex.neo.frontend.onboarding.domain.model

/** The walkthrough's steps. */
enum class StepId {
    /**
     * These are the steps that Step status and doneSteps refer to.
     */
    ACCOUNT, PLAN, CONNECT,
}
