/*
 * Lists the plan classes onboarding telemetry can report. Each carries the lowercase string
 * written into event subjects.
 */
package com.welterex.neo.frontend.onboarding.infrastructure

/**
 * The plan classification used on onboarding telemetry, with its wire value:
 * - `trial` <- paid subscription access whose current subscription status is TRIAL
 * - `paid` <- any other paid subscription access, or flex credits
 * - `free` <- no paid access and no plan chosen in the onboarding state
 * - `none` <- an offline-token identity (no account)
 *
 * When no classification can be made, the telemetry records the value as unknown.
 */
enum class OnboardingPlanKind(val wire: String) {
    FREE("free"),
    TRIAL("trial"),
    PAID("paid"),
    /**
     * NONE is a real classification, distinct from a null result, which telemetry records as
     * unknown.
     */
    NONE("none"),
}
