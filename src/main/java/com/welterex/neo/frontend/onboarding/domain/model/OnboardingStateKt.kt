@file:JvmName("OnboardingStateKt")

package com.welterex.neo.frontend.onboarding.domain.model

/** Whether the guide is on a step. */
fun OnboardingStatus.isActive(): Boolean = this is OnboardingStatus.Step
