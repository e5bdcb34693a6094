package com.welterex.neo.account

/** Whether this plan is free. */
val Plan.free: Boolean get() = purchase == PlanPurchase.NONE

/** Whether this plan can be selected in the app. */
val Plan.selectable: Boolean get() = purchase == PlanPurchase.NONE || purchase == PlanPurchase.SUBSCRIPTION

/** Whether this policy requires signing in for this session. */
fun SignedOutPolicy.requiresSignIn(session: SessionStatus): Boolean =
    this == SignedOutPolicy.SIGN_IN_REQUIRED && session !is SessionStatus.SignedIn

/** The payment step of the plan's trial; plans without a trial pay. */
val Plan.payment: PlanPayment
    get() = trial?.let { if (it.cardRequired) PlanPayment.ATTACH_CARD else PlanPayment.START_TRIAL }
        ?: PlanPayment.PAY
