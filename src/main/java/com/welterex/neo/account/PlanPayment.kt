package com.welterex.neo.account

/** Which payment step the plan takes. */
enum class PlanPayment {
    /** A trial that requires a card: the card is attached first. */
    ATTACH_CARD,

    /** A trial without a card requirement: the trial starts directly. */
    START_TRIAL,

    /** A plan without a trial: it is paid. */
    PAY,
}
